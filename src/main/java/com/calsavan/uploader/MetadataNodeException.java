/*
 * Checked exception with a single message, for field lookups and updates.
 */
package com.calsavan.uploader;

public class MetadataNodeException
extends Exception {

	public MetadataNodeException(String message) {
	
		super(message);
	}
}
