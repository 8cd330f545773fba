package com.supapass.kit.networking;

/**
 * The device has no connection, or the API's host can't be reached.
 */
public class InternetUnavailableException extends Exception {
	public InternetUnavailableException() {
	}

	public InternetUnavailableException(Throwable cause) {
		super(cause);
	}
}
