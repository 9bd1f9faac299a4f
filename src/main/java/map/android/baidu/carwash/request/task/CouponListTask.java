/*
 * Pages through the user's coupons. The constructor turns the availability flag into a status
 * code, buildUrl writes the paging values and, when one applies, the status filter into a GET
 * query, and getHeaders adds the bduss cookie.
 */
package map.android.baidu.carwash.request.task;

import android.text.TextUtils;

import com.android.volley.Request;

import java.util.Map;

import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.UrlBuilder;
import map.android.baidu.carwash.request.UrlBuilder.UrlBuildException;
import map.android.baidu.carwash.request.data.CouponList;

public class CouponListTask extends HttpTask<CouponList> {
	/**
	 * -1 means send no status filter; 0 is sent as status=0.
	 */
	private int status = 0;

	private String bduss;
	/**
	 * pageEnd is sent as page_last_end and pageSize as page_size, so 20 and 10 give
	 * page_last_end=20&page_size=10.
	 */
	private int pageEnd;
	private int pageSize;

	
	public CouponListTask(RequestCallback<CouponList> listener,
			Class<CouponList> clazz, boolean isAvailable, String bduss, int pageEnd, int size) {
		super(listener, clazz);
		// isAvailable true gives status 0, and false gives -1.
		this.status = (isAvailable == false) ? -1 : 0;
		this.bduss = bduss;
		this.pageEnd = pageEnd;
		this.pageSize = size;
	}

	@Override
	protected String buildUrl() {
		
		UrlBuilder urlBuilder = new UrlBuilder().setHost(
				"https://carwash.example/").setUri("carwash/coupon/list")
				.applyCommonParams()
				.addParam("page_last_end", String.valueOf(pageEnd))
				.addParam("page_size", String.valueOf(pageSize));

		// For isAvailable false the status key is left out of the query entirely, rather than
		// being sent as -1.
		if(-1 != status)
		{
			urlBuilder.addParam("status", String.valueOf(status));
		}
		
		String url = null;

		try {
			url = urlBuilder.build();
		} catch (UrlBuildException e) {
			Logger.error("GetCouponTask", "Config url exception!!!!", e);
		}

		return url;
	}

	@Override
	protected int getMethod() {
		// Same as the base default, stated here explicitly.
		return Request.Method.GET;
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
