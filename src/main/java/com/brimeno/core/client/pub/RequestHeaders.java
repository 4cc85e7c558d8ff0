/*
 * Holds the routing and context fields of a client call (session id, target class and method
 * names, API version, data format, agent) plus a map of extra string headers, and reads and writes
 * them as one JSON object. ProxyRequest nests this object under its "headers" key. write always
 * emits all six scalar keys, so read must accept JSON null for them, which nextStringOrNull turns
 * back into null. extHeaders is written only when the map is non-null.
 */
package com.brimeno.core.client.pub;

import com.brimeno.core.client.json.JsonReader;
import com.brimeno.core.client.json.JsonToken;
import com.brimeno.core.client.json.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RequestHeaders implements Serializable {
	private String sessionId;
	private String clazzName;
	private String methodName;
	private String apiVersion;
	private String dataFormat;
	private String agent;
	/**
	 * Raw map; write casts every key and value to String, so entries of any other type fail with
	 * ClassCastException when written.
	 */
	private HashMap extHeaders = new HashMap();

	public String getAgent() {
		return agent;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public String getClazzName() {
		return clazzName;
	}

	
	
	public String getDataFormat() {
		return dataFormat;
	}


	/**
	 * Returns the live map, so changes made through it appear in the next write.
	 */
	public HashMap getExtHeaders() {
		return extHeaders;
	}


	public String getMethodName() {
		return methodName;
	}

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Each known scalar key is read as a string, or null where write wrote JSON null. Unknown keys
	 * are skipped.
	 */
	public void read(JsonReader r) throws IOException {
		r.beginObject();

		while (r.hasNext()) {
			final String key = r.nextName();
			if ("sessionId".equals(key)) {
				sessionId = nextStringOrNull(r);
			} else if ("clazzName".equals(key)) {
				clazzName = nextStringOrNull(r);
			} else if ("methodName".equals(key)) {
				methodName = nextStringOrNull(r);
			} else if ("apiVersion".equals(key)) {
				apiVersion = nextStringOrNull(r);
			} else if ("dataFormat".equals(key)) {
				dataFormat = nextStringOrNull(r);
			} else if ("agent".equals(key)) {
				agent = nextStringOrNull(r);
			} else if ("extHeaders".equals(key)) {
				// A fresh map replaces the old one, so extra headers not present in the JSON are
				// dropped rather than merged.
				extHeaders = new HashMap();
				r.beginObject();
				while (r.hasNext()) {
					final String subKey = r.nextName();
					// Entries with JSON null values are skipped, so a key written with a null
					// value is not present after reading it back.
					if (r.peek() == JsonToken.NULL) {
						r.skipValue();
					} else {
						final String value = r.nextString();
						extHeaders.put(subKey, value);
					}
				}
				r.endObject();
			} else {
				r.skipValue();
			}
		}

		r.endObject();
	}

	/**
	 * Peeks first so a JSON null is consumed and reported as null instead of being passed to
	 * nextString.
	 */
	private static String nextStringOrNull(JsonReader r) throws IOException {
		if (r.peek() == JsonToken.NULL) {
			r.skipValue();
			return null;
		}
		return r.nextString();
	}

	public void setAgent(String agent) {
		this.agent = agent;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public void setClazzName(String clazzName) {
		this.clazzName = clazzName;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public void setExtHeaders(HashMap extHeaders) {
		this.extHeaders = extHeaders;
	}
	
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void write(JsonWriter w) throws IOException {
		w.beginObject();
		w.name("sessionId").value(sessionId);
		w.name("clazzName").value(clazzName);
		w.name("methodName").value(methodName);
		w.name("apiVersion").value(apiVersion);
		w.name("dataFormat").value(dataFormat);
		w.name("agent").value(agent);
		// With a null map no extHeaders key is written, and a later read then keeps whatever map
		// the reading instance already held.
		if (extHeaders != null) {
			w.name("extHeaders");
			w.beginObject();
			for (Iterator iterator = extHeaders.entrySet().iterator(); iterator
					.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				w.name((String) entry.getKey()).value(
						(String) entry.getValue());
			}
			w.endObject();
		}
		w.endObject();
	}

}
