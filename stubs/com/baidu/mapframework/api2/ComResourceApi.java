package com.baidu.mapframework.api2;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;

import com.baidu.mapframework.app.fpstack.HostActivity;

/**
 * Stand-in for the host map app's access to a component's resources. Here the component's
 * resources are the app's own, read through the host activity.
 */
public class ComResourceApi {
	public View inflate(int layoutId) {
		return LayoutInflater.from(HostActivity.requireCurrent()).inflate(layoutId, null);
	}

	public String getString(int id) {
		return getResources().getString(id);
	}

	public Resources getResources() {
		return HostActivity.requireCurrent().getResources();
	}

	public Drawable getDrawable(int id) {
		return getResources().getDrawable(id, HostActivity.requireCurrent().getTheme());
	}
}
