package com.zalnono.shared.database.events;

/**
 * Hears the events that a database connector fires.
 */
public interface IDbEventListener {

	void handleEvent(IDbEvent event);
}
