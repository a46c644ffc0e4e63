package com.draviria.ads;

/** A network task for DownloadHelper: request() runs on a background thread, onFailure() on the handler. */
public abstract class AdAsyncDownload {

	public abstract void request() throws Exception;

	public abstract void onFailure();
}
