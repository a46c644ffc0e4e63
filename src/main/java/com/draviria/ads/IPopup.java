package com.draviria.ads;

/** A popup the Aggregator shows over the game (the five star rating popup). */
public interface IPopup {

	void initLayout();

	void displayPopup();

	/**
	 * Images are downloaded; this turns true once they are present.
	 */
	boolean arePopupAssetsReady();

	void exit(String reason);

	void onBackPressed();

	void removeFromWindowManager();

	boolean isPopupActive();
}
