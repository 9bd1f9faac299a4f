package com.baidu.mapframework.common.mapview;

/**
 * Stand-in for the host map's listener base: a page overrides what it wants to hear about.
 */
public class BaseMapViewListener {
	/** The map came to rest after a move. */
	public void onMapAnimationFinish() {
	}
}
