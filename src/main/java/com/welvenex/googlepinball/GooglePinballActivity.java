/*
 * Drives the download of the app's expansion file and reports its outcome. onCreate starts the
 * downloader service only while mDownloadingObb is set; onStart and onStop connect and disconnect
 * the client stub, and the service then calls back onServiceConnected, onDownloadStateChanged and
 * onDownloadProgress. Each outcome ends in _obbDownloadSucceeded, which rechecks the table
 * resources, or _obbDownloadFailed, which raises a critical alert through the application handler
 * and finishes the activity.
 */
package com.welvenex.googlepinball;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.welvenex.allpinball.AllPinballActivity;
import com.welvenex.allpinball.AllPinballApplication;
import com.welvenex.downloader.APDService;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class GooglePinballActivity extends AllPinballActivity implements IDownloaderClient {

    /**
     * Created only when a download is needed, so it stays null otherwise and every use of it
     * checks for null first.
     */
    private IStub mDownloaderClientStub;
    private IDownloaderService mRemoteService;
    
    private int mDownloadState = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
        if ( mDownloadingObb ) {
        	
            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,APDService.class);
        	
            //
            // Check if expansion files are available before going any further
            //
            try {
                // Build an Intent to start this activity from the Notification
                Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());
                // The notification intent copies the action and categories of the intent that
                // launched this activity, so tapping the notification reopens it the same way it
                // was first started.
                Intent launchIntent = getIntent();
                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

                if (launchIntent.getCategories() != null) {
                    for (String category : launchIntent.getCategories()) {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }

                // Build PendingIntent used to open this activity from
                // Notification
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                        intentToLaunchThisActivityFromNotification,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // Request to start the download
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
                        pendingIntent, APDService.class);
                // When nothing needs downloading, the success path runs at once and no service
                // callbacks follow.
                if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    // The expansion files are already present
                	_obbDownloadSucceeded();
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // If the service cannot be started, the activity takes the failure path, which
                // finishes it.
                _obbDownloadFailed("Could not find resources on server!\n" + e);
            }
        }

    }
    
    private void _obbDownloadSucceeded () {
        boolean obbIsOk = AllPinballApplication.sApp.mResourceManager.tableResourcesAreOk();
       	// A failed check sends the alert and finishes the activity, but the lines below still run:
       	// the flag is cleared and the stub disconnected either way.
       	if ( ! obbIsOk ) {
       		_obbDownloadFailed("Downloaded resources check failed!");
       	}
       	
        mDownloadingObb = false;
        
        if ( mDownloaderClientStub != null ) mDownloaderClientStub.disconnect(this);
        
    }
    
    private void _obbDownloadFailed( String errText ) {
    	
    	Handler handler = AllPinballApplication.sApp.mHandler;
        // The error text travels as the message's obj, for the application's handler to show.
        handler.sendMessage(Message.obtain(handler,AllPinballApplication.kMessageCriticalAlert,errText));
        
        finish();
    	
    }
	
    @Override
    protected void onStart() {
    	// Connecting in onStart and disconnecting in onStop ties service callbacks to the time the
    	// activity is visible.
    	if ( mDownloaderClientStub != null ) mDownloaderClientStub.connect(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Disconnect your stub from the service
    	if ( mDownloaderClientStub != null ) mDownloaderClientStub.disconnect(this);
        super.onStop();
        AllPinballApplication.sApp.mGameServer.onStop(this);
    }
    
    @Override
    public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Passing the stub's messenger back tells the service where to send state and progress
        // updates.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }
    
    @Override
    public void onDownloadStateChanged(int newState) {
        mDownloadState = newState;
        boolean indeterminate;

        // newState is one of the downloader's state codes
        switch (newState) {
            case 1:
                indeterminate = true;
                break;
            case 2:
            case 3:
                indeterminate = true;
                break;
            case 4:
                indeterminate = false;
                break;

            // A failed download (unlicensed, no URL, storage full, cancelled, failed) takes the
            // failure path, which shows the error and finishes the activity.
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                // The early return also skips updating the progress bar.
                _obbDownloadFailed("Resources download failed! (state " + newState + ")");
                return;

            case 8:
            case 9:
                indeterminate = false;
                break;

            case 7:
                indeterminate = false;
                break;

            case 12:
            case 14:
                indeterminate = false;
                break;
            case 5:
            	// State 5 takes the same success path as a download that was not needed.
            	_obbDownloadSucceeded();
            	return;

            default:
                indeterminate = true;
        }

        // Only states that do not return early reach this line.
        mPB.setIndeterminate(indeterminate);
        
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        final long total = progress.mOverallTotal;
        // A total of zero would mean dividing by zero, so no progress is reported until the total
        // is known.
        if ( total > 0 ) {
        	final long p = progress.mOverallProgress;
        	// Casting to float avoids integer division: 25,000,000 of 100,000,000 bytes gives
        	// 0.25, where long division would give 0.
        	float fP = (float) p / (float) total;
        	obbReadynessProgress(fP);
        }
    }

}
