/*
 * Helpers for URLs and HTTP: decoding and encoding query components, parsing a query string into a
 * map of value arrays, downloading a page as text and reading a resource size with a HEAD request.
 * parseQueryString decodes each value with decodeURIComponent. Each HTTP method builds its own
 * client with a 10 second connect timeout and a 20 second read timeout.
 */
package com.brimeno.android.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class URLUtils {
	private URLUtils() {
	}

	/**
	 * Turns '+' into a space and each %XX pair into one byte, then runs the bytes through a UTF-8
	 * decoder state: accumulate holds the bits of the current character and resumeOffset counts
	 * the continuation bytes still due.
	 */
	public static String decodeURIComponent(String s) {
		StringBuffer result = new StringBuffer();
		int accumulate = 0;
		int resumeOffset = -1;

		for (int i = 0; i < s.length(); i++) {
			int c = s.charAt(i);
			switch (c) {
			case '+':
				c = ' ';
				break;

			case '%':
				// A '%' must be followed by two characters; each hex digit maps to 0 to 15
				// regardless of case, and the two form one byte.
				i++;
				c = Character.isDigit(s.charAt(i)) ? s.charAt(i) - '0' : Character.toLowerCase(s.charAt(i)) + 10 - 'a';
				c = (c & 0xf) << 4;
				i++;
				c |= (Character.isDigit(s.charAt(i)) ? s.charAt(i) - '0' : Character.toLowerCase(s.charAt(i)) + 10 - 'a') & 0xf;
				c = c & 0xff;
				break;

			default:
				break;
			}

			// A continuation byte adds six bits; the character is appended once the last expected
			// continuation arrives.
			if ((c & 0xc0) == 0x80) { // 10xx xxxx
				accumulate <<= 6;
				accumulate |= c & 0x3f;

				if (--resumeOffset == 0) {
					result.append((char) accumulate);
				}
			} else if ((c & 0x80) == 0x00) { // 0xxx xxxx
				result.append((char) c);
			} else if ((c & 0xe0) == 0xc0) { // 110x xxxx
				accumulate = c & 0x1f;
				resumeOffset = 1;
			} else if ((c & 0xf0) == 0xe0) { // 1110 xxxx
				accumulate = c & 0x0f;
				resumeOffset = 2;
			} else if ((c & 0xf8) == 0xf0) { // 1111 0xxx
				accumulate = c & 0x07;
				resumeOffset = 3;
			} else if ((c & 0xfc) == 0xf8) { // 1111 10xx
				accumulate = c & 0x03;
				resumeOffset = 4;
			} else { // 1111 11xx
				accumulate = c & 0x01;
				resumeOffset = 5;
			}
		}
		return result.toString();
	}

	/**
	 * Fetches uri with a GET request and returns the body as text.
	 */
	public static StringBuilder downloadHtml(String userAgent, String referer, String uri, String cookie) {
		StringBuilder builder = new StringBuilder();
		HttpGet request = new HttpGet(uri);
		request.setHeader("User-Agent", userAgent);
		if (!TextUtils.isEmpty(cookie)) {
			request.setHeader("Cookie", cookie);
		}
		request.setHeader("Accept-Language", "en-us,en;q=0.7,zh-cn;q=0.3");
		request.setHeader("Accept-Encoding", "*/*");
		request.setHeader("Accept-Charset", "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
		request.setHeader("Referer", referer);

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 10000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		HttpClient httpclient = new DefaultHttpClient(params);
		try {
			HttpResponse response = httpclient.execute(request);

			// the charset comes from the content type; the content encoding names a compression
			Header header = response.getEntity().getContentEncoding();
			String charset = EntityUtils.getContentCharSet(response.getEntity());
			InputStream content = response.getEntity().getContent();
			// A gzip content encoding wraps the stream in a decompressor before the text is
			// decoded.
			if (header != null && "gzip".equalsIgnoreCase(header.getValue())) {
				content = new GZIPInputStream(content);
			}
			// Text is decoded with the charset from the content type, or UTF-8 when none is given.
			InputStreamReader reader = new InputStreamReader(content, charset != null ? charset : "UTF-8");
			try {
				char temp[] = new char[1024];
				int len = 0;
				while ((len = reader.read(temp, 0, temp.length)) > 0) {
					builder.append(temp, 0, len);
				}

			} finally {
				reader.close();
			}
		} catch (Exception e) {
			// Errors are only logged, so the caller gets whatever text was read before the
			// failure, possibly none.
			Log.e("URLUtils", e.toString());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return builder;
	}

	/**
	 * Uses form encoding, so spaces become '+', which decodeURIComponent turns back into spaces.
	 * If UTF-8 is unsupported, the input is returned as is.
	 */
	public static String encodeURIComponent(String s) {
		String result = null;
		try {
			result = URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			result = s;
		}
		return result;
	}

	/**
	 * Sends a HEAD request and reads Content-Length, only for status 200 or 206. Any other status,
	 * a missing header or an exception leaves the result 0.
	 */
	public static final long getContentLength(String url, String cookie) {
		long length = 0;
		try {
			HttpHead head = new HttpHead(url);
			head.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.111 Safari/537.36");
			if (!TextUtils.isEmpty(cookie)) {
				head.setHeader("Cookie", cookie);
			}

			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 20000);
			HttpClient httpclient = new DefaultHttpClient(params);

			HttpResponse response = httpclient.execute(head);
			int status = response.getStatusLine().getStatusCode();
			if (status == 200 || status == 206) {
				Header headerLength = response.getFirstHeader("Content-Length");
				if (headerLength != null) {
					length = NumberUtils.parseLong(headerLength.getValue(), 0);
				}
			}
			httpclient.getConnectionManager().shutdown();
		} catch (Exception e) {}

		return length;
	}

	/**
	 * Everything up to the first '?' is dropped, pairs split on '&', and pairs without '=' are
	 * skipped. Keys stay as written and values are decoded. Null or empty input gives an empty
	 * map.
	 */
	public static Map parseQueryString(String s) {
		Map ht = new HashMap();
		if (TextUtils.isEmpty(s)) {
			return ht;
		}
		int start = s.indexOf('?') + 1;
		if (start > 0) {
			s = s.substring(start);
		}
		StringTokenizer st = new StringTokenizer(s, "&");
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			int pos = pair.indexOf('=');
			if (pos == -1) {
				continue;
			}
			String key = pair.substring(0, pos);
			String val = decodeURIComponent(pair.substring(pos + 1, pair.length()));
			// A repeated key grows its array by one, keeping order: a=1&a=2 gives a mapped to {1,
			// 2}.
			if (ht.containsKey(key)) {
				String oldVals[] = (String[]) ht.get(key);
				String newVals[] = new String[oldVals.length + 1];
				for (int i = 0; i < oldVals.length; i++) {
					newVals[i] = oldVals[i];
				}
				newVals[oldVals.length] = val;
				ht.put(key, newVals);
			} else {
				ht.put(key, new String[] { val });
			}
		}
		return ht;
	}
}
