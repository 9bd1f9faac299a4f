/*
 * Requests a first-order coupon by POST. setRequestParams fills the form fields and the bduss,
 * getParams hands that map to Volley to use as the body, and getHeaders adds the cookie.
 * setRequestParams must run before execute, because until then params is empty and no cookie is
 * sent.
 */
package map.android.baidu.carwash.request.task;

import android.text.TextUtils;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.UrlBuilder;
import map.android.baidu.carwash.request.UrlBuilder.UrlBuildException;
import map.android.baidu.carwash.request.data.FirstOrderCoupon;

public class FirstOrderCouponTask extends HttpTask<FirstOrderCoupon>{
	
	private String bduss;
	
	/**
	 * Form fields for the POST body. A second setRequestParams call overwrites the same four keys.
	 */
	private Map<String, String> params = new HashMap<String, String>();

	public FirstOrderCouponTask(RequestCallback<FirstOrderCoupon> listener,
			Class<FirstOrderCoupon> clazz) {
		super(listener, clazz);
	}
	
	@Override
	protected String buildUrl() {
		// No applyCommonParams here, so the URL is only the host and the path.
		UrlBuilder urlBuilder = new UrlBuilder().setHost(
				"https://carwash.example/").setUri("/carwash/coupon/firstorder");
		
		String url = null;
		try {
			// If build throws, url stays null and execute skips the request without notifying the
			// listener.
			url = urlBuilder.build();
		} catch (UrlBuildException e) {
			
		}
		return url;
	}

	@Override
	protected int getMethod() {
		return Request.Method.POST;
	}

	@Override
	protected Map<String, String> getParams() {
		
		return params;
	}
	
	public void setRequestParams(String bduss, String mobile, String car_no, String package_id, String package_item_id){
		params.put("mobile", mobile);
		params.put("car_no", car_no);
		params.put("package_id", package_id);
		params.put("package_item_id", package_item_id);
		this.bduss = bduss;
	}
	
	@Override
	protected Map<String, String> getHeaders() {
		Map<String, String> headers = super.getHeaders();
		if(!TextUtils.isEmpty(bduss)){
			headers.put("Cookie", String.format("BDUSS=%s", bduss));
		}

		return headers;
	}

}
