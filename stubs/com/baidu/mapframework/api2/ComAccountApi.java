package com.baidu.mapframework.api2;

import android.os.Handler;
import android.os.Looper;

import com.baidu.sapi2.SapiAccountManager;

/**
 * Stand-in for the host map app's account API, over the sign-in stand-in (SapiAccountManager).
 */
public class ComAccountApi {
	/** The session's BDUSS, "" when signed out. */
	public String getBDUSS() {
		SapiAccountManager.Session session = SapiAccountManager.getInstance().getSession();
		return session == null ? "" : session.bduss;
	}

	public boolean isLogin() {
		return SapiAccountManager.getInstance().getSession() != null;
	}

	private static boolean refusing;

	/** While set (by a test), the user backs out of the SMS sign-in and stays signed out. */
	public static synchronized void setSmsLoginRefused(boolean refused) {
		refusing = refused;
	}

	/**
	 * The SMS sign-in: the stand-in has no sign-in screen, the user signs in at once with a new
	 * BDUSS (or backs out, see setSmsLoginRefused) and the callback hears it on the main thread.
	 */
	public void goToSmsLogin(boolean showThirdParty, final LoginCallback callback) {
		synchronized (ComAccountApi.class) {
			if (refusing) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						callback.onError(-1, "用户取消登录", new LoginResponse());
					}
				});
				return;
			}
		}
		final SapiAccountManager.Session session = SapiAccountManager.getInstance()
				.signIn("SMS_" + Long.toHexString(System.nanoTime()).toUpperCase(), false);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				LoginResponse response = new LoginResponse();
				response.bduss = session.bduss;
				callback.onSuccess(response);
			}
		});
	}

	public void logout() {
		SapiAccountManager.getInstance().signOut();
	}
}
