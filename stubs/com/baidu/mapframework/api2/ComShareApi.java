package com.baidu.mapframework.api2;

import android.os.Bundle;

import com.baidu.mapframework.component.comcore.exception.ComException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host map app's share service: it records each share request and prints it
 * instead of opening a share platform.
 */
public class ComShareApi {
	private static final List<Bundle> requests = new ArrayList<Bundle>();

	/** A request with nothing in it is refused. */
	public void share(Bundle params) throws ComException {
		if (params == null || params.isEmpty()) {
			throw new ComException("empty share request");
		}
		synchronized (requests) {
			requests.add(new Bundle(params));
		}
		StringBuilder text = new StringBuilder("share request:");
		for (String key : params.keySet()) {
			text.append(' ').append(key).append('=').append(params.get(key));
		}
		System.out.println(text);
	}

	/** The requests shared so far, oldest first. */
	public static List<Bundle> getRequests() {
		synchronized (requests) {
			return new ArrayList<Bundle>(requests);
		}
	}
}
