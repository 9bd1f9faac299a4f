package com.baidu.mapframework.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.baidu.mapframework.app.fpstack.HostActivity;

import java.util.UUID;

/**
 * Stand-in for the host map app's system facts (both API managers hand out this type): the app's
 * context, device id, screen size, app and OS version, device name.
 */
public class ComSystemApi {
	private static String cuid;

	public Context getApplicationContext() {
		return HostActivity.requireCurrent().getApplicationContext();
	}

	/** The device id: the system property carwash.cuid, else one made once per run. */
	public synchronized String getCuid() {
		if (cuid == null) {
			cuid = System.getProperty("carwash.cuid",
					UUID.randomUUID().toString().replace("-", "").toUpperCase());
		}
		return cuid;
	}

	public int getScreenWidth() {
		return HostActivity.requireCurrent().getResources().getDisplayMetrics().widthPixels;
	}

	public int getScreenHeight() {
		return HostActivity.requireCurrent().getResources().getDisplayMetrics().heightPixels;
	}

	/** The host app's version name (its version code when it has no name). */
	public String getAppVersion() {
		Context context = getApplicationContext();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName != null ? info.versionName : String.valueOf(info.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public String getDeviceName() {
		return Build.MODEL;
	}

	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
}
