/*
 * Loads configuration with a GET to the config endpoint. Only the common parameters go into the
 * query, the bduss cookie is added when present, and the reply becomes a ConfigInfo through the
 * base Gson parse.
 */
package map.android.baidu.carwash.request.task;

import android.text.TextUtils;

import java.util.Map;

import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.UrlBuilder;
import map.android.baidu.carwash.request.UrlBuilder.UrlBuildException;
import map.android.baidu.carwash.request.data.ConfigInfo;

public class ConfigTask extends HttpTask<ConfigInfo> {

	private String bduss;

	public ConfigTask(RequestCallback<ConfigInfo> listener,
			Class<ConfigInfo> clazz, String bduss) {
		super(listener, clazz);
		this.bduss = bduss;
	}

	@Override
	protected String buildUrl() {

		UrlBuilder urlBuilder = new UrlBuilder().setHost(
				"https://carwash.example/").setUri("/carwash/config/get")
				.applyCommonParams();

		String url = null;

		try {
			// A UrlBuildException leaves url null, and execute then logs and skips the request.
			url = urlBuilder.build();
		} catch (UrlBuildException e) {
			Logger.error("GetConfigTask", "access url exception!!!!", e);
		}

		return url;
	}

	@Override
	protected Map<String, String> getHeaders() {
		Map<String, String> headers = super.getHeaders();
		// With a null or empty bduss no Cookie header is sent.
		if (!TextUtils.isEmpty(bduss)) {
			headers.put("Cookie", String.format("BDUSS=%s", bduss));
		}

		return headers;
	}
}
