package com.zalnono.shared.database.events;

import java.util.ArrayList;
import java.util.List;

public class DbEventControler implements IDbEventControler {

	private final List<IDbEventListener> listeners = new ArrayList<IDbEventListener>();

	@Override
	public void addListener(IDbEventListener listener) {
		listeners.add(listener);
	}

	/**
	 * Every listener gets the event in the order they were added, and may set states on it.
	 */
	@Override
	public void fireEvent(IDbEvent event) {
		for (IDbEventListener listener : listeners) {
			listener.handleEvent(event);
		}
	}
}
