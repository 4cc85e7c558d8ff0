/*
 * Wraps Gson's streaming reader and forwards each call to it, so callers use only this package's
 * types.
 */
package com.brimeno.core.client.json;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * A streaming JSON reader (Gson's), telling its tokens as this package's JsonToken.
 */
public class JsonReader implements Closeable {
    private final com.google.gson.stream.JsonReader in;

    public JsonReader(Reader reader) {
        in = new com.google.gson.stream.JsonReader(reader);
    }

    /**
     * Passed straight through; in lenient mode Gson accepts some non-standard JSON.
     */
    public void setLenient(boolean lenient) {
        in.setLenient(lenient);
    }

    public void beginArray() throws IOException {
        in.beginArray();
    }

    public void endArray() throws IOException {
        in.endArray();
    }

    public void beginObject() throws IOException {
        in.beginObject();
    }

    public void endObject() throws IOException {
        in.endObject();
    }

    public boolean hasNext() throws IOException {
        return in.hasNext();
    }

    public JsonToken peek() throws IOException {
        // Maps by constant name, which works because JsonToken has the same names as Gson's token
        // enum; a name missing from JsonToken would make valueOf throw IllegalArgumentException.
        return JsonToken.valueOf(in.peek().name());
    }

    public String nextName() throws IOException {
        return in.nextName();
    }

    public String nextString() throws IOException {
        return in.nextString();
    }

    public boolean nextBoolean() throws IOException {
        return in.nextBoolean();
    }

    public void skipValue() throws IOException {
        in.skipValue();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
