package com.zalnono.shared.database.manager;

/**
 * An ID could not be built from the given parameters.
 */
public class ExtensionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExtensionException(String message) {
		super(message);
	}
}
