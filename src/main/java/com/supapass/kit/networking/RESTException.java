package com.supapass.kit.networking;

/**
 * The API answered with an error status; the body of the answer is kept for callers that read it.
 */
public class RESTException extends Exception {
	private final Integer statusCode;
	private final String responseBody;

	public RESTException(String message) {
		this(null, message, null);
	}

	public RESTException(Integer statusCode, String message) {
		this(statusCode, message, null);
	}

	public RESTException(Integer statusCode, String message, String responseBody) {
		super(message);
		this.statusCode = statusCode;
		this.responseBody = responseBody;
	}

	public Integer getStatusCode() {
		return statusCode;
	}

	public String getResponseBody() {
		return responseBody;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{statusCode=" + statusCode + ", message='" + getMessage() + "', responseBody='" + responseBody + "'}";
	}
}
