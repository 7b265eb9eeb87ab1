package com.zalnono.shared.database.events;

public class DbEvent implements IDbEvent {

	private final int type;
	private final String message;
	private int states;

	public DbEvent(int type, String message) {
		this.type = type;
		this.message = message;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	public String getMessage() {
		return message;
	}

	/**
	 * States are bits: an event has a state once a listener has set all of its bits.
	 */
	@Override
	public boolean hasState(int state) {
		return (states & state) == state;
	}

	@Override
	public void setState(int state) {
		states |= state;
	}
}
