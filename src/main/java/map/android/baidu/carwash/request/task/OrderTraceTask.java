/*
 * Fetches the trace of one order with a GET that carries order_id plus the common parameters. The
 * bduss cookie is added when it is non-empty, and HttpTask's Gson path turns the reply into
 * OrderTrace.
 */
package map.android.baidu.carwash.request.task;

import android.text.TextUtils;

import java.util.Map;

import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.UrlBuilder;
import map.android.baidu.carwash.request.UrlBuilder.UrlBuildException;
import map.android.baidu.carwash.request.data.OrderTrace;

public class OrderTraceTask extends HttpTask<OrderTrace> {

	/**
	 * Both are final and fixed at construction.
	 */
	private final String bduss;
	private final String orderId;
	
	public OrderTraceTask(RequestCallback<OrderTrace> listener,
			Class<OrderTrace> clazz, String bduss, String orderId) {
		super(listener, clazz);
		this.bduss = bduss;
		this.orderId = orderId;
	}
	
	@Override
	protected String buildUrl() {
		UrlBuilder urlBuilder = new UrlBuilder().setHost(
				"https://carwash.example/").setUri("carwash/order/trace")
				.addParam("order_id", orderId).applyCommonParams();
		
		String url = null;
		
		try {
			// If the build fails, the null url makes execute log and skip the request, with no
			// callback.
			url = urlBuilder.build();
		} catch (UrlBuildException e) {
			Logger.error("GetOrderTraceTask", "Config url exception!!!!", e);
		}
		
		return url;
	}
	
	@Override
	protected Map<String, String> getHeaders() {
		Map<String, String> headers = super.getHeaders();
		// No Cookie header is sent for a null or empty bduss.
		if(!TextUtils.isEmpty(bduss)){
			headers.put("Cookie", String.format("BDUSS=%s", bduss));
		}

		return headers;
	}

}
