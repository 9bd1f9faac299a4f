/*
 * Fetches the user's counters with a GET that carries only the common parameters plus the bduss
 * cookie, and the reply is parsed by Gson into UserCount.
 */
package map.android.baidu.carwash.request.task;

import android.text.TextUtils;

import java.util.Map;

import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.UrlBuilder;
import map.android.baidu.carwash.request.UrlBuilder.UrlBuildException;
import map.android.baidu.carwash.request.data.UserCount;

public class UserCountTask extends HttpTask<UserCount> {
	private String bduss;

	public UserCountTask(RequestCallback<UserCount> listener,
			Class<UserCount> clazz, String bduss) {
		super(listener, clazz);
		this.bduss = bduss;
	}
	
	@Override
	protected String buildUrl() {
		UrlBuilder urlBuilder = new UrlBuilder().setHost(
				"https://carwash.example/").setUri("carwash/user/counter")
				.applyCommonParams();

		String url = null;

		try {
			// A build failure leaves url null, so execute logs a warning and skips the request.
			url = urlBuilder.build();
		} catch (UrlBuildException e) {
			Logger.error("GetUserCountTask", "Config url exception!!!!", e);
		}

		return url;
	}
	
	@Override
	protected Map<String, String> getHeaders() {
		Map<String, String> headers = super.getHeaders();
		// With a null or empty bduss the request goes out without a Cookie header.
		if(!TextUtils.isEmpty(bduss)){
			headers.put("Cookie", String.format("BDUSS=%s", bduss));
		}

		return headers;
	}

}
