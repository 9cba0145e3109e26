package com.calsavan.uploader;

/**
 * This is thrown if a method is queried and that
 * method is not provided.
 *
 */
public class UnsupportedProviderMethodException extends Exception {
    /**
     * Thrown by UploadProvider getters when the schema declared no such method.
     */
    public UnsupportedProviderMethodException(final String description) {
	super(description);
    }
}
