package com.baidu.mapframework.api2;

import android.os.Bundle;

import com.baidu.mapframework.app.fpstack.HostActivity;
import com.baidu.mapframework.component2.message.base.ComToken;

/**
 * Stand-in for the host map app's page navigation: opens a component page in the host activity.
 */
public class ComNavigateApi {
	public enum Flag {
		/** Return to the page of that class already in the stack. */
		ClearTop
	}

	private final ComToken token;

	ComNavigateApi(ComToken token) {
		this.token = token;
	}

	public void navigateTo(Class<?> pageClass, Bundle args) {
		HostActivity.requireCurrent().navigateTo(pageClass, args, token, false);
	}

	public void navigateTo(Class<?> pageClass, Bundle args, Flag flag) {
		HostActivity.requireCurrent().navigateTo(pageClass, args, token, flag == Flag.ClearTop);
	}
}
