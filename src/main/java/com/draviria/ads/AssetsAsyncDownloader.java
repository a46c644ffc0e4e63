/*
 * Downloads a view's missing image files, then tells the view to assign them. The constructor
 * splits the comma list once. areAllAssetsPresent and update both map each trimmed name to a file
 * in the app's files dir through getLocalFileName, which needs EventManager.init to have run
 * first. update runs the downloads through DownloadHelper, uses the downloading flag to stop a
 * second run from starting, and hands control back to the view on the handler.
 */
package com.draviria.ads;

import android.os.Handler;
import android.util.Log;

import com.draviria.ads.events.EventManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Downloads a view's images (a comma separated list of names) from the backend into the app's files dir. */
public class AssetsAsyncDownloader {

	private static final String TAG = AssetsAsyncDownloader.class.getName();

	private final Handler handler;
	private final String[] assets;
	private final IAssetsView assetsView;
	private volatile boolean downloading;

	public AssetsAsyncDownloader(Handler handler, String assetList, IAssetsView assetsView) {
		this.handler = handler;
		// Names are not trimmed here: "bg.png, btn.png" keeps the leading space in " btn.png", and
		// getLocalFileName and the URL build strip it later.
		this.assets = assetList.split(",");
		this.assetsView = assetsView;
	}

	/** Where an asset is stored: a file of that name in the app's files dir. */
	public static String getLocalFileName(String assetName) {
		return new File(EventManager.getAppContext().getFilesDir(), assetName.trim()).getAbsolutePath();
	}

	public boolean areAllAssetsPresent() {
		for (String asset : assets) {
			File file = new File(getLocalFileName(asset));
			// An empty file counts as missing, so a zero-length leftover is downloaded again.
			if (!file.isFile() || file.length() == 0) {
				return false;
			}
		}
		return true;
	}

	/** Downloads the missing assets in the background, then lets the view assign them on the handler. */
	public void update() {
		if (downloading) {
			if (AdConfig.DEBUG) Log.d(TAG, "assets download already running");
			return;
		}
		downloading = true;
		new DownloadHelper(handler).asyncDownload(new AdAsyncDownload() {
			@Override
			public void request() throws Exception {
				try {
					for (String asset : assets) {
						File file = new File(getLocalFileName(asset));
						if (!file.isFile() || file.length() == 0) {
							download(AdConfig.ASSETS_URL + asset.trim(), file);
						}
					}
				} finally {
					// Reset in finally so that a failed download does not block later update
					// calls.
					downloading = false;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							assetsView.assignBitmapsAfterDownload();
						} catch (Exception e) {
							if (AdConfig.DEBUG) e.printStackTrace();
							EventManager.logExceptionEvent(e, false, 0);
						}
					}
				});
			}

			@Override
			public void onFailure() {
				if (AdConfig.DEBUG) Log.d(TAG, "assets download failed; the view assigns what is present");
				assetsView.assignBitmapsAfterDownload();
			}
		});
	}

	private static void download(String url, File target) throws IOException {
		if (AdConfig.DEBUG) Log.d(TAG, "downloading " + url);
		// Writing to a .part file and renaming it means the target only appears once complete; the
		// final delete removes the partial file when the copy or the rename fails.
		File partial = new File(target.getPath() + ".part");
		try {
			OutputStream out = new FileOutputStream(partial);
			try {
				DownloadHelper.copyFromUrl(url, null, out);
			} finally {
				out.close();
			}
			if (!partial.renameTo(target)) {
				throw new IOException("could not store " + target);
			}
		} finally {
			partial.delete();
		}
	}
}
