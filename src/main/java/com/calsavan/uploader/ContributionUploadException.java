package com.calsavan.uploader;

/**
 * Thrown by FtpUpload.storeFiles when a part of the contribution could not be stored. Keeps the
 * FTP reply code when the server gave one.
 */
public class ContributionUploadException extends Exception {

	int replyCode;

	public ContributionUploadException(String message, int replyCode) {
		super(message);
		this.replyCode = replyCode;
	}

	public ContributionUploadException(String message) {
		super(message);
	}
}
