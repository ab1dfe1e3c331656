/*
 * Immutable host, user name and password; the user and password go into a downloader's request
 * line.
 */
package com.ibm.sleuth.logic.net;

public class Credentials {
	private final String host;
	private final String user;
	private final String password;

	public Credentials(String host, String user, String password) {
		this.host = host;
		this.user = user;
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
