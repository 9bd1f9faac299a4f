/*
 * Fetches plugin access info for one city. execute in HttpTask calls buildUrl to get a GET URL
 * that carries the city id, then calls getHeaders to attach the bduss cookie, and Gson parses the
 * JSON reply into AccessInfo.
 */
package map.android.baidu.carwash.request.task;

import android.text.TextUtils;

import java.util.Map;

import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.UrlBuilder;
import map.android.baidu.carwash.request.UrlBuilder.UrlBuildException;
import map.android.baidu.carwash.request.data.AccessInfo;

public class AccessInfoTask extends HttpTask<AccessInfo> {
	private String bduss;
	/**
	 * Sent as the cityid query value, so city 131 becomes cityid=131; left at its default it
	 * becomes cityid=0.
	 */
	int city = 0;

	public AccessInfoTask(RequestCallback<AccessInfo> listener, Class<AccessInfo> clazz, String bduss, int city) {
		super(listener, clazz);
		this.bduss = bduss;
		this.city = city;
	}

	@Override
	protected String buildUrl() {

		UrlBuilder urlBuilder = new UrlBuilder().setHost(
				"https://carwash.example/").setUri("carwash/plugin/info")
				.applyCommonParams().addParam("cityid", String.valueOf(city));

		String url = null;

		try {
			// If the build throws, url stays null, and execute then logs a warning and sends
			// nothing.
			url = urlBuilder.build();
		} catch (UrlBuildException e) {
			Logger.error("GetAccessTask", "access url exception!!!!", e);
		}
		
		return url;
	}
	
	@Override
	protected Map<String, String> getHeaders() {
		Map<String, String> headers = super.getHeaders();
		// The Cookie header is added only for a non-null, non-empty bduss; otherwise the request
		// goes out without it.
		if(!TextUtils.isEmpty(bduss)){
			headers.put("Cookie", String.format("BDUSS=%s", bduss));
		}

		return headers;
	}
}
