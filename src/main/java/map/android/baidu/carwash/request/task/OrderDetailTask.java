/*
 * Fetches the details of one order with a GET that carries order_id and the common parameters. The
 * bduss cookie is added when it is non-empty, and the reply is parsed by Gson into
 * OrderDetailResult.
 */
package map.android.baidu.carwash.request.task;

import android.text.TextUtils;

import java.util.Map;

import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.UrlBuilder;
import map.android.baidu.carwash.request.UrlBuilder.UrlBuildException;
import map.android.baidu.carwash.request.data.OrderDetailResult;

public class OrderDetailTask extends HttpTask<OrderDetailResult>{
	
	/**
	 * Final and set once, so each order or user needs its own task.
	 */
	private final String bduss;
	private final String orderId;
	
	public OrderDetailTask(RequestCallback<OrderDetailResult> listener,
			Class<OrderDetailResult> clazz, String bduss, String orderId) {
		super(listener, clazz);
		this.bduss = bduss;
		this.orderId = orderId;
	}

	@Override
	protected String buildUrl() {
		UrlBuilder urlBuilder = new UrlBuilder().setHost(
				"https://carwash.example/").setUri("carwash/order/info")
				.addParam("order_id", orderId).applyCommonParams();
		
		String url = null;
		
		try {
			// A build failure leaves url null, so execute logs a warning and sends nothing.
			url = urlBuilder.build();
		} catch (UrlBuildException e) {
			Logger.error("GetOrderDetailTask", "Config url exception!!!!", e);
		}
		
		return url;
	}
	
	@Override
	protected Map<String, String> getHeaders() {
		Map<String, String> headers = super.getHeaders();
		// A null or empty bduss sends no Cookie header.
		if(!TextUtils.isEmpty(bduss)){
			headers.put("Cookie", String.format("BDUSS=%s", bduss));
		}

		return headers;
	}
}
