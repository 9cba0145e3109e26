/*
 * Holds a query outcome as a success flag plus an optional message and url; fields left unset by a
 * constructor stay null.
 */
package com.calsavan.uploader;

/**
 * Result of a storage provider query.
 * 
 */
public class QueryResult {
    boolean success;
    String message;
    String url;

    QueryResult (final boolean tSuccess, final String tMessage) {
	success = tSuccess;
	message = tMessage;
    }

    QueryResult (final boolean tSuccess, final String tMessage, final String tUrl) {
	success = tSuccess;
	message = tMessage;
	url = tUrl;
    }

    /**
     * Success with no message or url, so both getters return null.
     */
    QueryResult() {
	    success = true;
 	}

    public boolean isSuccess() {
	return success;
    }

    public String getMessage() {
	return message;
    }

    public String getUrl() {
	return url;
    }
}
