/*
 * Holds the username and password that FtpUpload.login sends and that the HTTP calls receive.
 */
package com.calsavan.uploader;

public class Credentials {
	String username;
	String password;
	
	public Credentials(String tUsername, String tPassword) {
		this.username = tUsername;
		this.password = tPassword;
	}
	
	public String getUsername() {
		return this.username;
	}
	
	public String getPassword() {
		return this.password;
	}
}
