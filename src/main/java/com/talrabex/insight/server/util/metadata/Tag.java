package com.talrabex.insight.server.util.metadata;

import java.io.Serializable;

/**
 * One metadata value of a media file. The information type names the standard it comes from
 * (EXIF, IPTC, XMP, or FILE for the file's own properties); the tag name is the name in that
 * standard, e.g. "dc:title".
 */
public class Tag implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected String informationType;
	protected String tagName;
	protected String value;

	public Tag(String informationType, String tagName, String value)
	{
		this.informationType = informationType;
		this.tagName = tagName;
		this.value = value;
	}

	public String getInformationType()
	{
		return informationType;
	}

	public String getTagName()
	{
		return tagName;
	}

	/** The tag name without its namespace prefix ("dc:title" gives "title"). */
	public String getKey()
	{
		// With no colon, indexOf gives -1, so the whole name is returned. Only the first colon
		// splits.
		return tagName.substring(tagName.indexOf(':') + 1);
	}

	public String getValue()
	{
		return value;
	}
}
