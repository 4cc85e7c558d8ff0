/*
 * Performs one HTTP POST per call. The request is serialized to JSON and sent as a UTF-8 text body
 * with the given connect and read timeouts; the whole response body is then read as text and
 * parsed into a ServerResponse. A fresh client is created for each call and closed whatever
 * happens. Any failure, checked or not, is rethrown unchanged without being declared, so callers
 * such as DefaultInvocationHandler can test for FileNotFoundException.
 */
package com.brimeno.core.client.remote;

import android.net.http.AndroidHttpClient;

import com.brimeno.core.client.pub.ProxyRequest;
import com.brimeno.core.client.pub.ServerResponse;

import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class HttpPostInvoker {
    /**
     * 调用远程服务
     */
    public ServerResponse invoke(String serviceUrl, ProxyRequest request, int connectTimeout, int readTimeout) {
        try {
            HttpPost httpPost = new HttpPost(serviceUrl);
            httpPost.setHeader("Content-Type", "text/plain;charset=UTF-8");

            int bufferSize = 512;
            StringBuilder stringBuilder = new StringBuilder();

            // A new client per call means no connections are reused between calls.
            AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Mozilla/5.0 (Linux; U; " +
                    "Android 4.2.2; en-us; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) " +
                    "Version/4.0 Mobile Safari/533.1");
            try {
                HttpParams params = httpClient.getParams();
                // Both timeouts are in milliseconds, as kept by ProxyClient.
                HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
                HttpConnectionParams.setSoTimeout(params, readTimeout);

                String bodyContent = request.toJsonString();

                StringEntity entity = new StringEntity(bodyContent, HTTP.UTF_8);
                httpPost.setEntity(entity);

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity resEntity = response.getEntity();
                // The body is always decoded as UTF-8, whatever charset the server declares.
                InputStreamReader inputStreamReader = new InputStreamReader(resEntity.getContent(), HTTP.UTF_8);
                char[] buffer = new char[bufferSize];
                int numRead;

                try {
                    // Reads in 512-char chunks until read returns -1 at the end of the stream.
                    while ((numRead = inputStreamReader.read(buffer, 0, buffer.length)) > 0) {
                        stringBuilder.append(buffer, 0, numRead);
                    }
                } finally {
                    inputStreamReader.close();
                }
            } finally {
                // When HttpClient instance is no longer needed,
                // shut down the connection manager to ensure
                // immediate deallocation of all system resources
                httpClient.close();
            }

            // Parsing starts only after the client is closed, and works on the complete body.
            return new ServerResponse().fromJsonString(stringBuilder.toString());
        } catch (Throwable thrown) {
            // Written as throw so the compiler sees the method end here; sneakyThrow itself always
            // throws.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check happens at runtime and the original object is
        // thrown.
        throw (T) thrown;
    }
}
