/*
 * Contract to show or hide ads and exit ads and to post or clear notifications, each call
 * returning a boolean.
 */
package com.welvenex.ads;

public interface AdPresenter {
	
	void setDelegate(AdPresenterDelegate aDelegate);
	boolean showAd();
	boolean showAdOnExit();
	boolean hideAd();
	boolean createNotification(final String text, int notificationId) ;
	boolean clearNotifications();
	
}
