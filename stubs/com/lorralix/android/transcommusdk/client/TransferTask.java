// Stand-in for the transcoding SDK's com.lorralix.android.transcommusdk.client.TransferTask (not
// served): one transfer of the bytes at a URL into a local file, with its state.
package com.lorralix.android.transcommusdk.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class TransferTask {
	public static final int WAITING = 0, RUNNING = 1, DONE = 2, FAILED = 3;

	private final String url;
	private final String path;
	private volatile int state = WAITING;
	private volatile long transferred;

	public TransferTask(String url, String path) {
		this.url = url;
		this.path = path;
	}

	public String getUrl() {
		return url;
	}

	public String getPath() {
		return path;
	}

	public int getState() {
		return state;
	}

	public long getTransferred() {
		return transferred;
	}

	void run() {
		state = RUNNING;
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
				transferred += n;
			}
			state = DONE;
		} catch (Exception e) {
			state = FAILED;
		}
	}
}
