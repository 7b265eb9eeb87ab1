package com.zalnono.shared.database.events;

/**
 * Hands the events of a database connector to the listeners of the loading program.
 */
public interface IDbEventControler {

	void addListener(IDbEventListener listener);

	void fireEvent(IDbEvent event);
}
