package com.baidu.mapframework.api2;

/**
 * Stand-in for the host map app's search result listener.
 */
public interface NewSearchCallback {
	void onSuccessResponse(SearchResponse response);

	void onErrorResponse(SearchResponse response);
}
