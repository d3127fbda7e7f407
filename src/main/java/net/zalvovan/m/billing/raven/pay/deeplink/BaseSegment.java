/*
 * Gives the deep-link segments their shared helpers: reading a link's query parameters into a map
 * and turning a map into a JSON string.
 */
package net.zalvovan.m.billing.raven.pay.deeplink;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * What every segment reads from its deep link: the query parameters.
 */
public class BaseSegment {
	/**
	 * A null or opaque URI gives an empty map; for a repeated name, only the first value is kept.
	 */
	public Map<String, String> getQueryParameters(Uri uri) {
		Map<String, String> parameters = new HashMap<String, String>();
		if (uri != null && uri.isHierarchical()) {
			for (String name : uri.getQueryParameterNames()) {
				parameters.put(name, uri.getQueryParameter(name));
			}
		}
		return parameters;
	}

	/**
	 * The uri must not be null here.
	 */
	protected String getQueryPatameterValue(Uri uri, String key) {
		return uri.getQueryParameter(key);
	}

	protected String getJsonParameters(Map<String, String> parameters) {
		return new JSONObject(parameters).toString();
	}
}
