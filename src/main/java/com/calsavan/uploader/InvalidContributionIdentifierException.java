/*
 * Checked exception holding nothing beyond its message string.
 */
package com.calsavan.uploader;

public class InvalidContributionIdentifierException
extends Exception {

	public InvalidContributionIdentifierException(String message) {
	
		super(message);
	}
}
