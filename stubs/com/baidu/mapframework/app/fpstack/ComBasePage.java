package com.baidu.mapframework.app.fpstack;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.baidu.mapframework.component2.message.base.ComToken;

/**
 * Stand-in for the host map app's component page: a Fragment that the host's page stack
 * (HostActivity here) creates, shows and pops.
 */
public class ComBasePage extends Fragment {
	private ComToken comToken;

	public ComToken getComToken() {
		return comToken;
	}

	/** The host sets the token of the component that opened the page. */
	public void setComToken(ComToken comToken) {
		this.comToken = comToken;
	}

	public void goBack() {
		goBack(null);
	}

	/** Leaves this page; the page below gets the bundle through onBackFromOtherPage. */
	public void goBack(Bundle bundle) {
		Activity activity = getActivity();
		if (activity instanceof HostActivity) {
			((HostActivity) activity).goBack(this, bundle);
		}
	}

	/** Called by the host when the page above this one went back with a bundle. */
	public void onBackFromOtherPage(Bundle bundle) {
	}

	/** The back key: true when the page handled it itself, false to leave the page. */
	public boolean onBackPressed() {
		return false;
	}
}
