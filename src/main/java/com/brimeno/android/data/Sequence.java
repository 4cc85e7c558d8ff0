/*
 * Builds a random 32-character hex key from a UUID with its hyphens removed.
 */
package com.brimeno.android.data;

import java.util.UUID;

public final class Sequence {
    public static String randomKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
