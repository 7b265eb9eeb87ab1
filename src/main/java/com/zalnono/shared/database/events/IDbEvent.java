package com.zalnono.shared.database.events;

/**
 * An event of a database connector. Listeners answer it by setting states on it.
 */
public interface IDbEvent {

	int getType();

	String getMessage();

	boolean hasState(int state);

	void setState(int state);
}
