package com.calsavan.uploader;

/**
 * UploaderFtpControlException is thrown when there
 * is a problem with a command sent to the ftp server.
 *
 */
public class UploaderFtpControlException extends Exception {
    /**
     * Carries only a message; no underlying cause is attached.
     */
    public UploaderFtpControlException(final String description) {
	super(description);
    }
}
