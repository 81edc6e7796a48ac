package com.talrabex.uploader.util;

import com.talrabex.uploader.UploaderException;

import java.util.Properties;

/**
 * Shared static holder; the error properties set here apply to every caller in the JVM until
 * replaced.
 */
public class ExceptionUtil 
{
    protected static Properties errorProperties = null;

    /**
     * Throws an UploaderException using error code
     * @param errorCode
     * @throws UploaderException
     */
    public static void throwUploaderException(String errorCode) throws UploaderException 
    {
        String msg = getMessage(errorCode);
        UploaderException ex = new UploaderException(msg);
        ex.setErrorCode(errorCode);
        throw ex;

    }

    /**
     * Throws an UploaderException using error code along with detailed errorMessage
     * @param errorCode
     * @param errorMessage
     * @throws UploaderException
     */
    public static void throwUploaderException(String errorCode, String errorMessage) throws UploaderException 
    {
        String msg = getMessage(errorCode);
        // Null or empty detail leaves the mapped message unchanged; otherwise it is appended in
        // parentheses.
        if(errorMessage != null && errorMessage.length() > 0) {
            msg = msg + " (" + errorMessage + ")";
        }
        UploaderException ex = new UploaderException(msg);
        ex.setErrorCode(errorCode);
        throw ex;

    }

    /**
    * Gets mapped message from error properties
    * @return String
    */
    public static String getMessage(String key)
    {
    	String msg = null;
    	if (errorProperties != null) {
    		msg = errorProperties.getProperty(key);
    	} else {
    		// With no properties loaded the error code itself becomes the message; once loaded, an
    		// unmapped key yields null.
    		msg = key;
    	}
    	return msg;
    }
        
    /**
     * @return Returns the errorProperties.
     */
    public static Properties getErrorProperties() {
        return errorProperties;
    }
	/**
	 * @param props The errorProperties to set.
	 */
	public static void setErrorProperties(Properties props) {
		errorProperties = props;
	}

        
   
}
