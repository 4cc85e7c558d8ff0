/*
 * Maps a data format name to the IObjectProtocol that encodes call arguments and decodes results.
 * Only Remoting.dataFormatJava has one here. It writes a value with ObjectOutputStream and
 * Base64-encodes the bytes without line breaks, and reads a value back the reverse way.
 */
package com.brimeno.core.client.io;

import android.util.Base64;

import com.brimeno.core.client.remote.Remoting;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;

/**
 * Gives the object protocol of a data format, or null for a format it has none for.
 */
public final class ProtocolProxyFactory {

    public static IObjectProtocol createProtocol(String dataFormat) {
        if (Remoting.dataFormatJava.equals(dataFormat)) {
            return new JavaProtocol();
        }
        // Callers must handle null for any other format name.
        return null;
    }

    /**
     * The "java" format: a value is its Java serialization, in Base64.
     */
    private static final class JavaProtocol implements IObjectProtocol {

        @Override
        public String toProtoString(Object object) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(object);
                out.close();
                // NO_WRAP keeps the string on one line; toObject decodes with the same flag.
                return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            } catch (IOException e) {
                throw new IllegalArgumentException("Can't serialize " + object, e);
            }
        }

        @Override
        public Object toObject(String content, Type type) {
            if (content == null) {
                return null;
            }
            try {
                ObjectInputStream in = new ObjectInputStream(
                        new ByteArrayInputStream(Base64.decode(content, Base64.NO_WRAP)));
                try {
                    // The type argument only appears in the error message; the object's class
                    // comes from the stream itself, so the caller casts the result.
                    return in.readObject();
                } finally {
                    in.close();
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalArgumentException("Can't read a " + type, e);
            }
        }
    }

    private ProtocolProxyFactory() {
    }
}
