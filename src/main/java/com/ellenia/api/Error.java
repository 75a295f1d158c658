/*
 * Carries a failed call's message, which callers show to the user, and a status code.
 */
package com.ellenia.api;

public class Error {
	private String message;
	private int status;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
