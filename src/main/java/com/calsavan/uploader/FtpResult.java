package com.calsavan.uploader;

/**
 * FtpResult is a class to store the result of remote requests.  HTTP requests
 * use the QueryResult class.
 */
public class FtpResult {

	boolean success;
	String message;
	
	FtpResult(boolean tSuccess, String tMessage) {
		super();
		this.success = tSuccess;
		this.message = tMessage;
	}
	
	/**
	 * The no-argument form means success with a null message.
	 */
	FtpResult() {
		super();
		this.success = true;
	}
	
	public boolean isSuccess() {
		return this.success;
	}

	public String getMessage() {
		return this.message;
	}

}
