/*
 * Checked exception that carries only a caller-supplied message.
 */
package com.calsavan.uploader;

public class InvalidAttributeException
extends Exception {

	public InvalidAttributeException(String message) {
	
		super(message);
	}
}
