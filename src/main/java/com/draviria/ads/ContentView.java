/*
 * Base for a house ad body. initContentLayout builds the child widgets and wires the install
 * button through the subclass. It then either assigns the background and button images at once, or
 * lets AssetsAsyncDownloader fetch them and call back into assignBitmapsAfterDownload. Subclasses
 * supply the asset list and the click listener; initContentLayout must run before
 * assignBitmapsAfterDownload, which needs installButton.
 */
package com.draviria.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Body of a house ad (title, image, message, install button) whose background and button images are
 * assets named by getAssetsList() ("background,button"), downloaded when missing.
 */
public abstract class ContentView extends LinearLayout implements IAssetsView {

	private static final String TAG = ContentView.class.getSimpleName().toUpperCase(Locale.US);

	protected Context context;
	private final Handler handler;
	protected TextView titleView, messageView;
	protected ImageView imageView;
	protected Button installButton;

	public ContentView(Context context, Handler handler) {
		super(context);
		this.context = context;
		this.handler = handler;
	}

	protected void initContentLayout() {
		titleView = new TextView(context);
		messageView = new TextView(context);
		imageView = new ImageView(context);
		installButton = new Button(context);
		setInstallButtonClickListener();

		// The downloader calls back on this view, so the same assignBitmapsAfterDownload serves
		// both the already-present and the downloaded case.
		AssetsAsyncDownloader downloader = new AssetsAsyncDownloader(handler, getAssetsList(), this);
		if (downloader.areAllAssetsPresent()) {
			assignBitmapsAfterDownload();
		} else {
			if (AdConfig.DEBUG)
				Log.d(TAG, "Assets missing, downloading: " + getAssetsList());
			downloader.update();
		}
	}

	@Override
	public void assignBitmapsAfterDownload() {
		// The list needs at least two names, the first for the background and the second for the
		// button image; a shorter list throws here.
		String[] assets = getAssetsList().split(",");
		Bitmap background = Utility.getBitMapFromFile(AssetsAsyncDownloader.getLocalFileName(assets[0]));
		Bitmap button = Utility.getBitMapFromFile(AssetsAsyncDownloader.getLocalFileName(assets[1]));
		// A missing or undecodable file leaves that background unchanged instead of failing.
		if (background != null)
			setBackground(new BitmapDrawable(getResources(), background));
		if (button != null)
			installButton.setBackground(new BitmapDrawable(getResources(), button));
		if (AdConfig.DEBUG)
			Log.d(TAG, "Assets assigned, background: " + (background != null) + ", button: " + (button != null));
	}

	public abstract void setInstallButtonClickListener();

	protected abstract String getAssetsList();
}
