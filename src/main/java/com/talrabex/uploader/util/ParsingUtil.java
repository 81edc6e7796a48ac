package com.talrabex.uploader.util;

import org.apache.commons.lang.StringUtils;

/**
 * This class provides common code for parsing data
 */
public class ParsingUtil {
	
	private static final String LUNA_ID_DELIMITER = "~";	
	
	/**
	 * Parses an insightUrn, like L4~4~7~2, and parses out the UC ID from it
	 * @param id
	 * @return UC ID
	 */
	public static String getInsightCollectionIdFromLunaId(String id) {
		String ucId = "";
		// Null or empty ids give "".
		if(StringUtils.isNotEmpty(id)) { 
			String [] parts= id.split(LUNA_ID_DELIMITER);
			// Needs at least three parts; "L4~4~7~2" yields "4", while "L4~4" yields "".
			if((parts!=null) && (parts.length>2)) { 
				ucId = parts[1];
			}
		}
		return ucId;		
	}

}
