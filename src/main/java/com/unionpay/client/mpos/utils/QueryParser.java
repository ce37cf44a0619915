/*
 * Flattens every string of a JSON array into one map of URL-decoded query parameters.
 */
package com.unionpay.client.mpos.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public final class QueryParser {

	/**
	 * Parses the '&'-separated key=value pairs of each string in the array.
	 * Returns null if the array is null or cannot be read.
	 */
	public static Map<String, String> parseParams(JSONArray urls) {
		Map<String, String> params = null;
		if (null != urls) {
			params = new HashMap<String, String>();
			try {
				for (int i = 0; i < urls.length(); i++) {
					String url = urls.getString(i);
					String[] pairs = url.split("&");
					if (null != pairs) {
						for (String pair : pairs) {
							String[] keyAndValue = pair.split("=");
							// Only pairs that split into exactly two parts are kept. "a=b=c" and
							// "flag" are skipped, and so is "a=", because split drops trailing
							// empty parts.
							if (null != keyAndValue
									&& keyAndValue.length == 2) {
								try {
									String key = URLDecoder.decode(
											keyAndValue[0], "utf-8");
									String value = URLDecoder.decode(
											keyAndValue[1], "utf-8");
									// Later keys overwrite earlier ones, even across strings:
									// ["a=1&b=x%20y", "a=2"] gives a=2 and b="x y".
									params.put(key, value);
								} catch (UnsupportedEncodingException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				params = null;
			}
		}
		return params;
	}
}
