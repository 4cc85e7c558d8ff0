// Stand-in for Vitamio's io.vov.vitamio.MediaFormat (not served): a track's named values
// ("title", "language").
package io.vov.vitamio;

import java.util.HashMap;

public class MediaFormat {
    private final HashMap<String, String> values = new HashMap<String, String>();

    public String getString(String name) {
        return values.get(name);
    }

    public void setString(String name, String value) {
        values.put(name, value);
    }
}
