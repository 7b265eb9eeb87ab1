package com.zalnono.shared.database.msg;

/**
 * Hands the messages of a database connector to the user, on standard error.
 */
public class DbMsgService {

	public void putMsg(String message, int type) {
		System.err.println("[" + type + "] " + message);
	}
}
