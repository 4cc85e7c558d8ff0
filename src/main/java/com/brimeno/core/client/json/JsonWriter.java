package com.brimeno.core.client.json;

import java.io.Writer;

/**
 * A streaming JSON writer (Gson's).
 */
public class JsonWriter extends com.google.gson.stream.JsonWriter {

    public JsonWriter(Writer out) {
        super(out);
    }
}
