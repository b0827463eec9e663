/*
 * Builds a URL from a base and query pairs kept in a HashMap, so the map's iteration order, not
 * insertion order, sets the order of the pairs; toString UTF-8-encodes each pair.
 */
package com.pelrorio.core.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class URLBuilder {
	private Map<String, String> query;
	private String base;
	
	public URLBuilder(String base) {
		this.base = base;
		query = new HashMap<String, String>();
	}

	public void putQuery(String key, Object value) {
		if(value == null) {
			query.put(key, null);
		} else {
			query.put(key, String.valueOf(value));
		}
	}
	
	public String toString() {
		if(query.isEmpty()) {
			return this.base;
		}

		final StringBuilder b = new StringBuilder(this.base);
		String glue = "?";

		for(String key : query.keySet()) {
			// Null values are skipped, and glue becomes & only after a pair is written: {a=1,
			// b=null} gives base?a=1.
			if(query.get(key) != null) {
				try {
					String encodedKey = URLEncoder.encode(key, "UTF-8");
					String value = URLEncoder.encode(query.get(key), "UTF-8");
					b.append(glue).append(encodedKey).append("=").append(value);
					glue = "&";
				} catch (UnsupportedEncodingException e) {}
			}
		}

		return b.toString();
	}
}
