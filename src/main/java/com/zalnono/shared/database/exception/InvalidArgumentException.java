package com.zalnono.shared.database.exception;

/**
 * A database call was given an argument it cannot take.
 */
public class InvalidArgumentException extends ConnectionException {

	private static final long serialVersionUID = 1L;

	public InvalidArgumentException(String message) {
		super(message);
	}
}
