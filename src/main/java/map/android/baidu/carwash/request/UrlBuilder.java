/*
 * Builds request URLs step by step. It takes a host, which the carwash.host system property can
 * override, a path, and query parameters. applyCommonParams adds the cuid, device and version
 * fields read from WashEntity, and the package name. build joins host and path with exactly one
 * slash and appends the parameters UTF-8 encoded. Parameters sit in a HashMap, so a repeated key
 * keeps its last value and the query order is not fixed.
 */
package map.android.baidu.carwash.request;

import android.text.TextUtils;

import com.baidu.mapframework.api2.ComAPIManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import map.android.baidu.carwash.WashEntity;
import map.android.baidu.carwash.log.Logger;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class UrlBuilder {

	private String host;
	private String uri;
	private HashMap<String, String> params = new HashMap<String, String>();
	private String prefix = "";

	public UrlBuilder setHost(String host) {
		// When the carwash.host system property is set, it replaces the host passed in.
		this.host = System.getProperty("carwash.host", host);
		return this;
	}

	public UrlBuilder setUri(String uri) {
		this.uri = uri;
		return this;
	}

	public UrlBuilder applyCommonParams() {
		addCuid();
		addDeviceInfo();
		addPackageName();
		return this;
	}

	public UrlBuilder addParam(String key, String value) {
		params.put(key, value);
		return this;
	}

	public UrlBuilder addCuid() {
		params.put("cuid", ComAPIManager.getComAPIManager().getSystemAPI().getCuid());
		// Joins key names with underscores after turning each key's own underscores into hyphens;
		// for example "" then "cuid" gives "cuid", and adding "order_id" gives "cuid_order-id".
		prefix = joinKey(prefix, "cuid");
		return this;
	}

	public UrlBuilder addDeviceInfo() {
		params.put("os", "android");
		params.put("model", WashEntity.model);
		params.put("os-version", WashEntity.osVersion);
		params.put("map-version", WashEntity.mapVersion);
		// These values come from WashEntity's static fields, so they are only filled once its init
		// has run.
		params.put("plugin-version", WashEntity.version);
		return this;
	}

	public UrlBuilder addPackageName() {
		params.put("package", "map.android.baidu.carwash");
		return this;
	}

	private String joinKey(String joined, String key) {
		return TextUtils.isEmpty(joined) ? key.replace("_", "-") : (joined + "_" + key.replace("_", "-"));
	}

	public String build() throws UrlBuildException {
		// A null uri fails, but an empty uri is allowed and yields the host alone.
		if (TextUtils.isEmpty(host) || uri == null) {
			Logger.d("UrlBuilder", "host or request uri is empty");
			throw new UrlBuildException("host or request uri is empty");
		}
		String rtnUrl = "";
		if (TextUtils.isEmpty(uri)) {
			rtnUrl = host;
		} else if (host.endsWith("/") && uri.startsWith("/")) {
			rtnUrl = host + uri.substring(1);
		} else if (!host.endsWith("/") && !uri.startsWith("/")) {
			rtnUrl = (host + "/" + uri);
		} else {
			// Exactly one side already has the slash, so plain concatenation is right.
			rtnUrl = (host + uri);
		}

		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
		Iterator<Map.Entry<String, String>> iter = this.params.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}

		if (params.size() > 0) {
			String param = URLEncodedUtils.format(params, "UTF-8");
			int index = rtnUrl.indexOf("?");
			// If the host or path already holds a query string, the new parameters are joined with
			// "&" instead; for example "a?x=1" becomes "a?x=1&cuid=...".
			if (index < 0) {
				rtnUrl += "?" + param;
			} else {
				rtnUrl += "&" + param;
			}
		}

		return rtnUrl;
	}
	
	public static class UrlBuildException extends Exception {

		public UrlBuildException() {
			super();
		}

		public UrlBuildException(String msg) {
			super(msg);
		}
	}
}
