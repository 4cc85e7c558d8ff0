/*
 * Carries the server's answer to a call: a done flag, a need-login flag, a session id, string
 * headers and string content, and converts it to and from a JSON object. write always emits
 * isDone, needLogin, sessionId and headers, and content only when non-null. read fills this
 * instance in place and keeps the current value of any key that is missing or JSON null.
 * fromJsonString turns a parse failure into a not-done response carrying the error text.
 */
package com.brimeno.core.client.pub;

import com.brimeno.core.client.json.JsonReader;
import com.brimeno.core.client.json.JsonToken;
import com.brimeno.core.client.json.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ServerResponse implements Serializable {
	private boolean done;
	private boolean needLogin;
	private String sessionId;
	private String content;
	/**
	 * Raw map of string headers; writeHeaders casts each key and value to String.
	 */
	private HashMap headers = new HashMap();

	private void readHeaders(JsonReader r) throws IOException {
		r.beginObject();
		// Cleared first so reading replaces, rather than merges into, headers already held.
		headers.clear();
		while (r.hasNext()) {
			final String key = r.nextName();
			// Unlike the extHeaders loop in RequestHeaders.read, no null check is made before
			// taking the value.
			final String value = r.nextString();
			headers.put(key, value);
		}
		r.endObject();
	}

	private void writeHeaders(JsonWriter w) throws IOException {
		w.beginObject();
		for (Iterator iterator = headers.entrySet().iterator(); iterator
				.hasNext();) {
			Map.Entry entry = (Map.Entry) iterator.next();
			w.name((String) entry.getKey()).value((String) entry.getValue());
		}
		w.endObject();
	}

	/**
	 * Not lenient, unlike ProxyRequest.fromJosnString. On an IOException (malformed or truncated
	 * JSON) the partly read object is returned as not done, its content the error.
	 */
	public ServerResponse fromJsonString(String jsonString) {
		final JsonReader reader = new JsonReader(new StringReader(jsonString));
		try {
			read(reader);
		} catch (IOException ex) {
			// Set after the partial read, so it overrides an isDone of true that was read before
			// the failure.
			done = false;
			content = ex.toString();
		} finally {
			try {
				reader.close();
			} catch (IOException ioEx) {
			}
		}
		return this;
	}

	public String getContent() {
		return content;
	}

	public HashMap getHeaders() {
		return headers;
	}

	public String getSessionId() {
		return sessionId;
	}

	public boolean isDone() {
		return done;
	}

	public boolean isNeedLogin() {
		return needLogin;
	}

	public void read(JsonReader r) throws IOException {
		r.beginObject();

		while (r.hasNext()) {
			final String key = r.nextName();
			if ("isDone".equals(key)) {
				// The JSON key is "isDone" while the field and accessor use done; write emits the
				// same key.
				done = r.nextBoolean();
			} else if ("needLogin".equals(key)) {
				needLogin = r.nextBoolean();
			} else if ("sessionId".equals(key)) {
				// A JSON null leaves the current sessionId untouched rather than clearing it;
				// write emits null for an unset id, and reading that back into an instance that
				// already has an id keeps the old id.
				if (r.peek() == JsonToken.NULL) {
					r.skipValue();
				} else {
					sessionId = r.nextString();
				}
			} else if ("content".equals(key)) {
				if (r.peek() == JsonToken.NULL) {
					r.skipValue();
				} else {
					content = r.nextString();
				}
			} else if ("headers".equals(key)) {
				readHeaders(r);
			} else {
				r.skipValue();
			}
		}

		r.endObject();
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setDone(boolean b) {
		this.done = b;
	}

	public void setNeedLogin(boolean b) {
		this.needLogin = b;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Returns "" instead of throwing when writing fails.
	 */
	public String toJsonString() {
		final StringWriter stringWriter = new StringWriter();
		final JsonWriter writer = new JsonWriter(stringWriter);
		try {
			write(writer);
			writer.flush();
			return stringWriter.toString();
		} catch (IOException ex) {
		} finally {
			try {
				writer.close();
			} catch (IOException ignore) {
			}
		}
		return "";
	}

	public void write(JsonWriter w) throws IOException {
		w.beginObject();

		w.name("isDone").value(done);
		w.name("needLogin").value(needLogin);
		w.name("sessionId").value(sessionId);
		w.name("headers");
		writeHeaders(w);

		// Omitted when null, so read leaves the receiving instance's content unchanged.
		if (content != null) {
			w.name("content").value(content);
		}

		w.endObject();
	}
}
