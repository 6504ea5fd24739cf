/*
 * Callbacks for load, open, click and close of regular ads and of exit ads; load and open carry a
 * success flag.
 */
package com.welvenex.ads;

public interface AdPresenterDelegate {

	void onAdLoaded(boolean success);
	void onAdOpened(boolean success);
	void onAdClicked();
	void onAdClosed();
	
	void onAdOnExitLoaded(boolean success);
	void onAdOnExitOpened(boolean success);
	void onAdOnExitClicked();
	void onAdOnExitClosed();
}
