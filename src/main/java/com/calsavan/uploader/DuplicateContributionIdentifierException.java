/*
 * Checked exception thrown when an identifier is taken and auto-increment is off.
 */
package com.calsavan.uploader;

public class DuplicateContributionIdentifierException extends Exception {

	public DuplicateContributionIdentifierException(String message) {
		super(message);
	}

}
