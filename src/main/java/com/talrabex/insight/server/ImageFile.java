package com.talrabex.insight.server;

/**
 * The format and media type numbers of media files and their names.
 * Media types 2 to 6 are shown with icons; images (1) and book pages (7) with their thumbnails.
 */
public class ImageFile
{
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_AUDIO = 2;
	public static final int MEDIA_TYPE_VIDEO = 3;
	public static final int MEDIA_TYPE_DOCUMENT = 4;
	public static final int MEDIA_TYPE_MISC = 5;
	/**
	 * Number 6 has no media type. Its name slot is null, so getMediaTypeToString(6) returns
	 * "MISC".
	 */
	public static final int MEDIA_TYPE_BOOK = 7;

	public static final int FORMAT_JPEG = 1;
	public static final int FORMAT_JP2 = 2;
	public static final int FORMAT_SOURCE = 3;
	public static final int FORMAT_AUDIO = 4;
	public static final int FORMAT_VIDEO = 5;
	public static final int FORMAT_MISC = 6;
	public static final int FORMAT_BOOK = 7;

	/**
	 * Indexed by the constants above. The null slots make those numbers fall back to the default
	 * name.
	 */
	private static final String[] MEDIA_TYPES = { null, "IMAGE", "AUDIO", "VIDEO", "DOCUMENT", "MISC", null, "BOOK" };

	private static final String[] FORMATS = { null, "JPEG", "JP2", "SOURCE", "AUDIO", "VIDEO", "MISC", "BOOK" };

	/** @return the name of a format type; MISC for an unknown number */
	public static String getFormatTypeToString(int formatType)
	{
		return nameOf(FORMATS, formatType, FORMAT_MISC);
	}

	/**
	 * @param format a format name ("JPEG", "JP2", "SOURCE"...) or a file extension ("jpg", "jp2")
	 * @return the format type; MISC for anything else
	 */
	public static int getFormatTypeToInt(String format)
	{
		if (format == null)
		{
			return FORMAT_MISC;
		}
		String f = format.trim().toUpperCase();
		if (f.startsWith("."))
		{
			f = f.substring(1);
		}
		// Extensions that are not format names are mapped here. "JPEG", "JP2" and the other names
		// are found in FORMATS below, so ".jpg" and "jpeg" both give 1.
		if (f.equals("JPG") || f.equals("JPE"))
		{
			return FORMAT_JPEG;
		}
		if (f.equals("JP2K") || f.equals("J2K") || f.equals("JPX") || f.equals("JPF"))
		{
			return FORMAT_JP2;
		}
		return numberOf(FORMATS, f, FORMAT_MISC);
	}

	/** @return the name of a media type; MISC for an unknown number */
	public static String getMediaTypeToString(int mediaType)
	{
		return nameOf(MEDIA_TYPES, mediaType, MEDIA_TYPE_MISC);
	}

	/** @return the media type of a name such as "IMAGE" or "video"; MISC for anything else */
	public static int getMediaTypeToInt(String mediaType)
	{
		return mediaType == null ? MEDIA_TYPE_MISC : numberOf(MEDIA_TYPES, mediaType.trim().toUpperCase(), MEDIA_TYPE_MISC);
	}

	private static String nameOf(String[] names, int number, int defaultNumber)
	{
		// Negative numbers, numbers past the table and unnamed slots all fall back to the default.
		if (number < 0 || number >= names.length || names[number] == null)
		{
			return names[defaultNumber];
		}
		return names[number];
	}

	private static int numberOf(String[] names, String name, int defaultNumber)
	{
		for (int i = 0; i < names.length; i++)
		{
			if (name.equals(names[i]))
			{
				return i;
			}
		}
		return defaultNumber;
	}
}
