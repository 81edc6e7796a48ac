package com.talrabex.insight.server;

public class InsightUtilities
{
	/**
	 * Makes a name usable as a file or folder name: characters that file systems reject and
	 * control characters become "_". When strict, every character other than letters, digits,
	 * ".", "-" and "_" becomes "_" as well (so spaces are replaced too).
	 *
	 * @return the cleaned name, or null for a null name
	 */
	public static String cleanFilename(String filename, boolean strict)
	{
		if (filename == null)
		{
			return null;
		}
		// Trimmed first, so surrounding spaces are dropped rather than turned into "_". For
		// example, "a/b c" gives "a_b c", and in strict mode "a_b_c".
		String cleaned = filename.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
		if (strict)
		{
			cleaned = cleaned.replaceAll("[^a-zA-Z0-9._-]", "_");
		}
		return cleaned;
	}
}
