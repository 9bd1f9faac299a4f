package com.baidu.mapframework.component.comcore.manager;

/**
 * Stand-in for the host map app's request session: one per request the host hands a component, so
 * the answer can be matched to the request.
 */
public class Session {
	private static int lastId;
	private final int id;

	public Session() {
		synchronized (Session.class) {
			id = ++lastId;
		}
	}

	public int getId() {
		return id;
	}
}
