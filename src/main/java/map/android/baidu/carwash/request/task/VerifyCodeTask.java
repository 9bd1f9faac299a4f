/*
 * Applies for a verification code for a mobile number by POST. setRequestParams stores the bduss
 * and puts the mobile into the form map, getParams supplies that map as the body, and getHeaders
 * adds the cookie. parseResult is replaced by parseVerifyCode, which reads errno and errstr into a
 * VerifyCodeResult.
 */
package map.android.baidu.carwash.request.task;

import android.text.TextUtils;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import map.android.baidu.carwash.log.Logger;
import map.android.baidu.carwash.request.RequestCallback;
import map.android.baidu.carwash.request.UrlBuilder;
import map.android.baidu.carwash.request.UrlBuilder.UrlBuildException;
import map.android.baidu.carwash.request.data.HttpResult;
import map.android.baidu.carwash.request.data.VerifyCodeResult;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyCodeTask extends HttpTask {

	private String bduss;
	
	/**
	 * Filled only by setRequestParams, so it is empty if execute runs first.
	 */
	private Map<String, String> params = new HashMap<String, String>();

	@Override
	protected HttpResult parseResult(String result) {

		return parseVerifyCode(result);
	}

	public VerifyCodeTask(RequestCallback listener, Class clazz) {
		super(listener, clazz);
	}

	@Override
	protected String buildUrl() {

		UrlBuilder urlBuilder = new UrlBuilder().setHost(
				"https://carwash.example/").setUri("/carwash/verify/apply")
				.applyCommonParams();

		String url = null;

		try {
			url = urlBuilder.build();
		} catch (UrlBuildException e) {
			Logger.error("GetVerifyCodeTask", "verify apply url exception!!!!",
					e);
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

	@Override
	protected Map<String, String> getHeaders() {
		Map<String, String> headers = super.getHeaders();
		if (!TextUtils.isEmpty(bduss)) {
			headers.put("Cookie", String.format("BDUSS=%s", bduss));
		}

		return headers;
	}

	/**
	 * Call this before execute; it logs the form map at debug level.
	 */
	public void setRequestParams(String bduss, String mobile) {
		this.bduss = bduss;
		params.put("mobile", mobile);
		Logger.debug("GetVerifyCodeTask", "post + " + params);
	}

	protected VerifyCodeResult parseVerifyCode(String result) {
		// Logs the raw reply at error level on every call.
		Logger.error("result", result);
		// Starts at errno -1, so a reply that fails before errno is read keeps -1.
		VerifyCodeResult verifyCodeResult = new VerifyCodeResult(-1, "");

		try {

			JSONObject json;

			json = new JSONObject(result);
			// getInt throws when errno is missing or cannot be turned into an int, and errstr is
			// then never read.
			verifyCodeResult.setErrno(json.getInt("errno"));
			verifyCodeResult.setErrstr(json.getString("errstr"));
			
		} catch (JSONException e1) {
			e1.printStackTrace();
			// a partly parsed reply must not count as success
			if (verifyCodeResult.getErrno() == 0) {
				verifyCodeResult.setErrno(-1);
			}
		}
		return verifyCodeResult;
	}
}
