package com.talrabex.insight.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Reads the details of a generated book from the book.properties file in its folder
 * (BookIdentifier, TotalPages and whatever else the book was uploaded with).
 */
public class LunaBookManager
{
	public static final String BOOK_PROPERTIES = "book.properties";

	protected Properties bookProperties = new Properties();

	/**
	 * @param bookFolder the generated book folder
	 * @throws IOException if the folder has no readable book.properties
	 */
	public LunaBookManager(String bookFolder) throws IOException
	{
		// A missing file throws, so construction fails rather than yielding empty details.
		InputStream in = new FileInputStream(new File(bookFolder, BOOK_PROPERTIES));
		try
		{
			// Properties.load reads the file as ISO 8859-1, with escapes for other characters.
			bookProperties.load(in);
		}
		finally
		{
			in.close();
		}
	}

	/** @return the book details by name, in name order */
	public Map<String, String> getBookDetails()
	{
		Map<String, String> details = new TreeMap<String, String>();
		for (String name : bookProperties.stringPropertyNames())
		{
			// Values are trimmed. stringPropertyNames skips any entry whose key or value is not a
			// String.
			details.put(name, bookProperties.getProperty(name).trim());
		}
		return details;
	}
}
