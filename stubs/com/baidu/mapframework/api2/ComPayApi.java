package com.baidu.mapframework.api2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapframework.app.fpstack.ComBasePage;
import com.baidu.mapframework.app.fpstack.HostActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host map app's cashier. The user does not pay (status 2) unless a test has called
 * setPaying(true); then the order is paid (status 0) and the payback description carries the order
 * number of the pay parameters ("order_no") as "order_no={...}", after the pay service has told the
 * car-wash server (carwash/pay/notify at the carwash.host setting). The cashier is a screen of its
 * own over the host's pages, so the top page pauses while it shows and resumes before the answer.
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

	/** What the pay service sends the car-wash server once an order is paid; a failure is only logged. */
	private static void notifyServer(String orderNo) {
		String host = System.getProperty("carwash.host");
		if (host == null || orderNo == null) {
			return;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(host + "carwash/pay/notify").openConnection();
			connection.setDoOutput(true);
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			connection.getOutputStream().write(("order_no=" + URLEncoder.encode(orderNo, "UTF-8")).getBytes("UTF-8"));
			connection.getInputStream().close();
		} catch (IOException e) {
			System.out.println("pay stand-in: the server was not told of order " + orderNo + ": " + e);
		}
	}

	public void requestPay(Map<String, String> params, final PayCallback callback) {
		final int status;
		final Bundle result = new Bundle();
		String orderNo;
		synchronized (ComPayApi.class) {
			lastRequest = params == null ? new HashMap<String, String>() : new HashMap<String, String>(params);
			orderNo = lastRequest.get("order_no");
			status = paying ? 0 : 2;
		}
		if (status == 0) {
			result.putString(KEY_PAYBACK_DESC, "pay_result={1}&order_no={" + orderNo + "}");
			notifyServer(orderNo);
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
