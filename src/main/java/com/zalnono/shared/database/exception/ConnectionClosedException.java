package com.zalnono.shared.database.exception;

/**
 * There is no connection to the database and none could be opened.
 */
public class ConnectionClosedException extends ConnectionException {

	private static final long serialVersionUID = 1L;

	public ConnectionClosedException(String message) {
		super(message);
	}
}
