/*
 * Checked exception carrying only a message, declared by setMultiValue.
 */
package com.calsavan.uploader;

public class MetadataNodeOptionException
extends Exception {

	public MetadataNodeOptionException(String message) {
	
		super(message);
	}
}
