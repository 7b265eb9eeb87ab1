package com.zalnono.shared.database.exception;

/**
 * A database could not be reached or refused a request.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}
}
