package com.baidu.mapframework.component.comcore.manager;

import com.baidu.mapframework.component.comcore.message.ComRequest;
import com.baidu.mapframework.component.comcore.message.ComResponseHandler;
import com.baidu.mapframework.component2.message.base.ComToken;

/**
 * Stand-in for the host map app's component entry: the host creates the component's entity, gives it
 * the component's token and hands it requests.
 */
public abstract class ComEntity {
	private ComToken comToken;

	public ComToken getComToken() {
		return comToken;
	}

	/** The host sets the token when it loads the component. */
	public void setComToken(ComToken comToken) {
		this.comToken = comToken;
	}

	/** Opens the component's page the request names. */
	public abstract boolean handleDispatch(ComRequest request);

	/** Answers a request at once. */
	public abstract Object handleInvoke(ComRequest request);

	/** Answers a request later through the handler. */
	public abstract Session handleRequest(ComRequest request, ComResponseHandler<?> handler, Session session);

	public abstract boolean handleCancelRequest(Session session);
}
