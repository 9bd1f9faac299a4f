package com.baidu.mapframework.api2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapframework.app.fpstack.ComBasePage;
import com.baidu.mapframework.app.fpstack.HostActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host map app's cashier. The user does not pay (status 2) unless a test has called
 * setPaying(true); then the order is paid (status 0) and the payback description carries the order
 * number of the pay parameters ("order_no") as "order_no={...}". The cashier is a screen of its own
 * over the host's pages, so the top page pauses while it shows and resumes before the answer.
 */
public class ComPayApi {
	public static final String KEY_PAYBACK_DESC = "key_payback_desc";

	private static boolean paying;
	private static Map<String, String> lastRequest;

	public static synchronized void setPaying(boolean willPay) {
		paying = willPay;
	}

	/** The parameters of the last pay request, null before the first. */
	public static synchronized Map<String, String> getLastRequest() {
		return lastRequest;
	}

	public void requestPay(Map<String, String> params, final PayCallback callback) {
		final int status;
		final Bundle result = new Bundle();
		synchronized (ComPayApi.class) {
			lastRequest = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
			String orderNo = lastRequest.get("order_no");
			status = paying ? 0 : 2;
			if (paying) {
				result.putString(KEY_PAYBACK_DESC, "pay_result={1}&order_no={" + orderNo + "}");
			}
		}
		final HostActivity host = HostActivity.getCurrent();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				ComBasePage page = host == null || host.isFinishing() ? null : host.getTopPage();
				if (page != null) {
					page.onPause();
					page.onResume();
				}
				callback.onPayStatusChanged(status, result);
			}
		});
	}
}
