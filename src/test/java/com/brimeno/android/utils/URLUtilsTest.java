/*
 * Serves one gzip-compressed HTML page declared as ISO-8859-1 from a local HTTP server, and checks
 * that URLUtils.downloadHtml unzips it and decodes it in that charset.
 */
package com.brimeno.android.utils;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class URLUtilsTest {
    @Test
    public void downloadHtmlReadsACompressedPageInItsCharset() throws Exception {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(body)) {
            // In ISO-8859-1 the é is a single byte that is not valid UTF-8 on its own, so a reader
            // that ignored the declared charset would not return the same text.
            out.write("<p>caf\u00e9</p>".getBytes("ISO-8859-1"));
        }
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/html; charset=ISO-8859-1");
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
            ex.sendResponseHeaders(200, body.size());
            ex.getResponseBody().write(body.toByteArray());
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
            assertEquals("<p>caf\u00e9</p>", URLUtils.downloadHtml("test", url, url, null).toString());
        } finally {
            server.stop(0);
        }
    }
}
