/*
 * Carries one client call as request headers plus a string array of arguments, and converts it to
 * and from a JSON object with the keys "headers" and "arguments". write emits each part only when
 * it is non-null. read and fromJosnString fill this instance in place, skip unknown keys and
 * return it. fromJosnString swallows IO errors, so malformed input leaves whatever fields were
 * read before the failure and the rest unchanged.
 */
package com.brimeno.core.client.pub;

import com.brimeno.core.client.json.JsonReader;
import com.brimeno.core.client.json.JsonWriter;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public final class ProxyRequest implements Serializable {
	private String[] arguments;
	private RequestHeaders headers;

	private void writeArguments(JsonWriter w) throws IOException {
		w.beginArray();
		for (String arg : arguments) {
			w.value(arg);
		}
		w.endArray();
	}

	/**
	 * Collects into a list because the array length is unknown until endArray; an empty JSON array
	 * gives a zero-length array, not null.
	 */
	private String[] readArguments(JsonReader r) throws IOException {
		final List<String> arguments = new ArrayList<String>();
		r.beginArray();
		while (r.hasNext()) {
			arguments.add(r.nextString());
		}
		r.endArray();

		return arguments.toArray(new String[0]);
	}

	public ProxyRequest fromJosnString(String jsonString) {
		final JsonReader reader = new JsonReader(new StringReader(jsonString));
		reader.setLenient(true);
		try {
			read(reader);
		} catch (IOException ex) {
		} finally {
			try {
				reader.close();
			} catch (IOException ioEx) {
			}
		}
		return this;
	}

	public String[] getArguments() {
		return this.arguments;
	}

	public RequestHeaders getHeaders() {
		return this.headers;
	}

	/**
	 * Keys may come in any order. A repeated key replaces the earlier value, and a missing key
	 * leaves the current field as it was.
	 */
	public void read(JsonReader r) throws IOException {
		r.beginObject();

		while (r.hasNext()) {
			final String key = r.nextName();
			if ("headers".equals(key)) {
				// Headers are read into a new object and assigned only after its read returns, so
				// a failure inside them leaves the old headers in place.
				final RequestHeaders headers = new RequestHeaders();
				headers.read(r);
				this.headers = headers;
			} else if ("arguments".equals(key)) {
				this.arguments = readArguments(r);
			} else {
				r.skipValue();
			}
		}

		r.endObject();
	}

	public void setArguments(String[] arguments) {
		this.arguments = arguments;
	}

	public void setHeaders(RequestHeaders headers) {
		this.headers = headers;
	}

	/**
	 * Returns "" instead of throwing when writing fails, so callers cannot tell a failure from an
	 * empty result by exception.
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

		if (headers != null) {
			w.name("headers");
			headers.write(w);
		}

		if (arguments != null) {
			w.name("arguments");
			writeArguments(w);
		}

		w.endObject();
	}

}
