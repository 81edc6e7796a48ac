package com.talrabex.uploader;

/**
 * An uploader error: its message and the error code it was mapped from (see ExceptionUtil).
 */
public class UploaderException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Stays null unless setErrorCode is called; the constructor never sets it.
	 */
	protected String errorCode = null;

	public UploaderException(String message)
	{
		super(message);
	}

	public String getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}
}
