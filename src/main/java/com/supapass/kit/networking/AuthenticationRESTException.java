package com.supapass.kit.networking;

/**
 * The API refused the credentials or the auth token (401 or 403).
 */
public class AuthenticationRESTException extends RESTException {
	public AuthenticationRESTException(Integer statusCode, String message) {
		super(statusCode, message);
	}

	public AuthenticationRESTException(Integer statusCode, String message, String responseBody) {
		super(statusCode, message, responseBody);
	}
}
