package com.draviria.ads;

/** A view whose images AssetsAsyncDownloader downloads. */
public interface IAssetsView {

	/** Called on the view's handler once the downloads have finished. */
	void assignBitmapsAfterDownload();
}
