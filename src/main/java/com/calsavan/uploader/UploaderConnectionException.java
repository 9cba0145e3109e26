package com.calsavan.uploader;

/**
 * UploaderConnectionException is thrown when the uploader can't connect to the
 * server.
 *
 */
public class UploaderConnectionException extends Exception {
    /**
     * Carries only a message; no underlying cause is attached.
     */
    public UploaderConnectionException(final String description) {
	super(description);
    }
}
