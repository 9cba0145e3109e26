package com.calsavan.uploader;

/**
 * UploaderLoginException is thrown when correct
 * username/password credentials are not entered or
 * the current session/credentials become invalid.
 *
 */
public class UploaderLoginException extends Exception {
    /**
     * Carries only a message; no underlying cause is attached.
     */
    public UploaderLoginException(final String description) {
	super(description);
    }
}
