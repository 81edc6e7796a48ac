package com.talrabex.insight.server;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date, the current time by default, that prints as "yyyy-MM-dd HH:mm:ss".
 */
public class SimpleDate extends Date
{
	private static final long serialVersionUID = 1L;

	public static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

	public SimpleDate()
	{
		super();
	}

	@Override
	public String toString()
	{
		// A new formatter is made per call because SimpleDateFormat instances are not thread-safe.
		// The default time zone applies.
		return new SimpleDateFormat(FORMAT).format(this);
	}
}
