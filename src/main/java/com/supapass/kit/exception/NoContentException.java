package com.supapass.kit.exception;

/**
 * The API had no content where some was expected.
 */
public class NoContentException extends Exception {
	public NoContentException(String message) {
		super(message);
	}
}
