package com.draviria.ads;

import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Runs network tasks on a background thread and reads text from the backend. */
public class DownloadHelper {

	private static final String TAG = DownloadHelper.class.getName();
	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final int READ_TIMEOUT_MS = 10000;
	private static final String GAME_TAG_HEADER = "Game-Tag";

	private final Handler handler;

	public DownloadHelper(Handler handler) {
		this.handler = handler;
	}

	/** Runs task.request() on a new thread; when it throws, task.onFailure() is posted to the handler. */
	public void asyncDownload(final AdAsyncDownload task) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					task.request();
				} catch (Exception e) {
					if (AdConfig.DEBUG) Log.d(TAG, "download failed: " + e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							task.onFailure();
						}
					});
				}
			}
		}, "adlooper-download").start();
	}

	/** GETs url (the game tag as a request header) and returns the body; IOException unless the answer is 2xx. */
	public static String readFromUrl(String url, String gameTag) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		copyFromUrl(url, gameTag, body);
		// The body is always decoded as UTF-8.
		return new String(body.toByteArray(), "UTF-8");
	}

	/** GETs url (the game tag, when given, as a request header) and copies the body to out. */
	static void copyFromUrl(String url, String gameTag, OutputStream out) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("GET");
			// 5 s to connect; the 10 s read timeout applies to each read, not to the whole body.
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			if (gameTag != null) {
				connection.setRequestProperty(GAME_TAG_HEADER, gameTag);
			}
			int code = connection.getResponseCode();
			// Any non-2xx code throws, e.g. 304 or 404, so callers never get an error page as
			// content.
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " from " + url);
			}
			InputStream in = connection.getInputStream();
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				in.close();
			}
		} finally {
			// Runs after a thrown IOException too.
			connection.disconnect();
		}
	}
}
