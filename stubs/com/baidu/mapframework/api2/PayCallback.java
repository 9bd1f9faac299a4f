package com.baidu.mapframework.api2;

import android.os.Bundle;

/**
 * Stand-in for the host map app's payment result listener: 0 paid, 2 not paid (cancelled), 3 error.
 */
public interface PayCallback {
	void onPayStatusChanged(int statusCode, Bundle args);
}
