package com.welvenex.wildwest.pinball;

import com.welvenex.allpinball.AllPinballActivity;
import com.welvenex.allpinball.AllPinballAlertDialog;
import com.welvenex.allpinball.admediator.AdMediatorAgent;
import com.welvenex.allpinball.googleiap.GoogleIAPAgent;
import com.welvenex.allpinball.googleplay.GooglePlayAgent;
import com.welvenex.googlepinball.GooglePinballApplication;

public class WildWestSingleApplication extends GooglePinballApplication {

	@Override
	public void onCreate() {
		
		try {
			// Exceptions and link errors thrown while loading are shown in a dialog, and startup
			// continues.
			System.loadLibrary("wildwestsingle_jni");
		}
		catch (Exception | UnsatisfiedLinkError exc) {
			AllPinballAlertDialog errorDialog = new AllPinballAlertDialog(this,exc.getMessage(),true);
			errorDialog.show();
		}
		
		mApplicationName = "Wild West Pinball";
		mApplicationId = "com.welvenex.wildwest.pinball";
		mVersionName = "1.0.0 (3672)";
		mVersionCode = 3672;
		mDebug = false;
		
		// Splash screen
		AllPinballActivity.sSplash0resourceId = R.drawable.splash0;
		
		// The key must be set before super.onCreate, which hands it to the downloader when
		// resources are missing.
		mMarketKey = "YOUR_MARKET_PUBLIC_KEY";
		
		// Call super implementation
		super.onCreate();
		
		// Create IAP Agent
		GoogleIAPAgent giapAgent = new GoogleIAPAgent(this,mGameServer,mMarketKey);
		// Agents are registered only after super.onCreate has finished the base setup.
		mGameServer.registerAgent(giapAgent);
		
		// Create GP Agent
		GooglePlayAgent gpAgent = new GooglePlayAgent(this,mGameServer);
		mGameServer.registerAgent(gpAgent);
		
		// Create AdMediator Agent
		AdMediatorAgent amAgent = new AdMediatorAgent(mGameServer);
		mGameServer.registerAgent(amAgent);
		
	}

}
