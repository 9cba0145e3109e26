/*
 * Checked exception with only a message, thrown for a bad schema root.
 */
package com.calsavan.uploader;

public class MetadataSchemaException
extends Exception {

	public MetadataSchemaException(String message) {
	
		super(message);
	}
}
