/*
 * Reads upload settings from servlet request parameters, using the nested enum's constant names as
 * the parameter keys. The methods are static and keep no state, and each one reads a single
 * parameter per call. Flags accept only case-insensitive true or false, numbers fall back to a
 * caller default, and display fields are returned only when they contain a comma.
 */
package com.talrabex.uploader;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class ParameterManager {
		
	/**
	 * Each constant's name is the literal request parameter key, because the getters pass
	 * toString() to getParameter, so renaming a constant changes the expected parameter.
	 */
	public enum ParamNames {
		
		uploadSource,
		autoEnableRecord,
		autoEnableMedia,
		autoLinkField,
		autoLinkOption,
		displayFields,
		referenceImageOption,
		labelDetectionEnabled, 
		textDetectionEnabled,
		landmarkDetectionEnabled
	}
	
	/**
	 * Has no default: only "true" in any case yields true, so a missing or empty value, or any
	 * other text such as "yes", yields false.
	 */
	public static boolean getUploadSource(HttpServletRequest request) {
		String uploadSource = request.getParameter(ParamNames.uploadSource.toString());
		if (uploadSource != null && uploadSource.equalsIgnoreCase("true")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Three-way parse where "true" or "false" in any case decides the result, and absence or any
	 * other text, e.g. "1", returns defaultValue.
	 */
	public static boolean getAutoEnableRecord(HttpServletRequest request, boolean defaultValue) {
		String autoEnableRecord = request.getParameter(ParamNames.autoEnableRecord.toString());
		if (autoEnableRecord != null && autoEnableRecord.equalsIgnoreCase("true")) {
			return true;
		} else if (autoEnableRecord != null && autoEnableRecord.equalsIgnoreCase("false")) {
			return false;
		}
		return defaultValue;
	}

	public static boolean getAutoEnableMedia(HttpServletRequest request, boolean defaultValue) {
		String autoEnableMedia = request.getParameter(ParamNames.autoEnableMedia.toString());
		if (autoEnableMedia != null && autoEnableMedia.equalsIgnoreCase("true")) {
			return true;
		} else if (autoEnableMedia != null && autoEnableMedia.equalsIgnoreCase("false")) {
			return false;
		}
		return defaultValue;
	}

	/**
	 * Returns the raw value untrimmed, or null when the parameter is absent.
	 */
	public static String getAutoLinkField(HttpServletRequest request) {
		return request.getParameter(ParamNames.autoLinkField.toString());
	}
	
	/**
	 * NumberUtils.toInt returns defaultValue for null or unparseable text, so "2" gives 2 but
	 * "two" or " 2" give the default.
	 */
	public static int getAutoLinkOption(HttpServletRequest request, int defaultValue) {
		return NumberUtils.toInt(request.getParameter(ParamNames.autoLinkOption.toString()), defaultValue);
	}
	
	// Returns null unless the parameter holds a comma-separated list
	public static List<String> getDisplayFields(HttpServletRequest request) {
		String displayFieldsStr = request.getParameter(ParamNames.displayFields.toString());
		if (!StringUtils.contains(displayFieldsStr, ',')) {
			return null;
		}
		// Splitting on a char drops empty tokens and does not trim, so "a,,b " yields [a, b ] and
		// "a," yields the one-item list [a].
		String[] displayFields = StringUtils.split(displayFieldsStr, ',');
		List<String> toReturn = new ArrayList<String>();
		for (int i = 0; i < displayFields.length; i++) {
			toReturn.add(displayFields[i]);
		}
		return toReturn;
	}
	
	/**
	 * Applies the same comma test as getDisplayFields but returns the text unsplit, so empty
	 * tokens such as those in "a,,b" remain.
	 */
	public static String getDisplayFieldsString(HttpServletRequest request) {
		String displayFieldsStr = request.getParameter(ParamNames.displayFields.toString());
		if (!StringUtils.contains(displayFieldsStr, ',')) {
			return null;
		}
		return displayFieldsStr;
	}
	
	/**
	 * Falls back to defaultValue in the same cases as getAutoLinkOption.
	 */
	public static int getReferenceImageOption(HttpServletRequest request, int defaultValue) {			
		return NumberUtils.toInt(request.getParameter(ParamNames.referenceImageOption.toString()), defaultValue);
	}
	
	public static boolean getLabelDetectionEnabled(HttpServletRequest request, boolean defaultValue) {
			String labelDetectionEnabled = request.getParameter(ParamNames.labelDetectionEnabled.toString());
			if (labelDetectionEnabled != null && labelDetectionEnabled.equalsIgnoreCase("true")) {
				return true;
			} else if (labelDetectionEnabled != null && labelDetectionEnabled.equalsIgnoreCase("false")) {
				return false;
			}
			return defaultValue;
	}
	
	/**
	 * Follows the same true, false or default rule as getAutoEnableRecord.
	 */
	public static boolean getTextDetectionEnabled(HttpServletRequest request, boolean defaultValue) {
		String textDetectionEnabled = request.getParameter(ParamNames.textDetectionEnabled.toString());
		if (textDetectionEnabled != null && textDetectionEnabled.equalsIgnoreCase("true")) {
			return true;
		} else if (textDetectionEnabled != null && textDetectionEnabled.equalsIgnoreCase("false")) {
			return false;
		}
		return defaultValue;
	}
	
	public static boolean getLandmarkDetectionEnabled(HttpServletRequest request, boolean defaultValue) {
		String landmarkDetectionEnabled = request.getParameter(ParamNames.landmarkDetectionEnabled.toString());
		if (landmarkDetectionEnabled != null && landmarkDetectionEnabled.equalsIgnoreCase("true")) {
			return true;
		} else if (landmarkDetectionEnabled != null && landmarkDetectionEnabled.equalsIgnoreCase("false")) {
			return false;
		}
		return defaultValue;
	}
}
