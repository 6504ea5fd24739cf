/*
 * Bridges the agent interface to the AdMediator SDK to show interstitial ads. onCreate must run
 * before performOperation, because admediator is null until then. A custom operation carries JSON
 * text in mBoardName and is claimed only when its controller is "adMediatorAgent"; kOP_ShowBanner
 * shows an interstitial directly. The paused flag is set on pause and cleared on resume, and the
 * other hooks report nothing handled.
 */
package com.welvenex.allpinball.admediator;

import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.MotionEvent;

import com.fungamesandapps.admediator.AdMediator;
import com.welvenex.allpinball.AllPinballActivity;
import com.welvenex.allpinball.AllPinballApplication;
import com.welvenex.allpinball.AllPinballGameServer;
import com.welvenex.allpinball.AllPinballServerAgentInterface;

import java.io.IOException;

import org.json.JSONObject;

public class AdMediatorAgent implements AllPinballServerAgentInterface 
{
	AdMediator admediator;
	private AllPinballActivity mActivity = null;
	private boolean paused = false;
	
	/**
	 * The server argument is not stored.
	 */
	public AdMediatorAgent(AllPinballGameServer server)
	{
	}

	@Override
	public boolean performOperation(Operation op)
	{
		// After showing, control falls out of the chain and returns true.
		if(op.mOperation == AllPinballServerAgentInterface.kOP_ShowBanner) {
			admediator.showInterstitial(false);
		}
		else if (op.mOperation == AllPinballServerAgentInterface.kOP_Custom) {
			boolean done = false;
			// Example input: {"controller":"adMediatorAgent","action":"showAdForPlacement"}.
			String inputJson = op.mBoardName;
			try {
				JSONObject o = new JSONObject(inputJson);	
				// optString yields an empty string for a missing key, so a missing controller
				// fails the equals test and the method returns false.
				String controller = o.optString("controller");
				if(controller != null && controller.equals("adMediatorAgent")) {
					String action = o.optString("action");
					if(action != null && !action.isEmpty()) {
						if(action.equals("showAdForPlacement")) {
							AllPinballApplication.logD("AdMediatorAgent", "showInterstitial(false)");
							admediator.showInterstitial(false);
						}
						else {
							AllPinballApplication.logD("AdMediatorAgent", "Unsupported action: " + action);							
						}
					}
					// Set once the controller matches, even for an empty or unsupported action, so
					// this agent claims any command addressed to it.
					done = true;
				}
			} catch (Exception e) {
				// Malformed JSON lands here with done still false, so the operation is reported as
				// not handled.
				e.printStackTrace();
			}
			return done;
		}
		else
			return false;
		
		return true;
	}

	@Override
	public void onCreate(AllPinballActivity activity, Bundle savedInstanceState) {
		mActivity = activity;
		
		// A thread policy permitting everything on the calling thread, so disk or network work
		// done during SDK init is not flagged by StrictMode.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		        .permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		admediator = new AdMediator();
		try {
			// The package id from the application's info array is passed to the SDK as its app
			// identifier.
			String pkgName = AllPinballApplication.sApp.mInfo[AllPinballApplication.kAPid_PackageId];
			AllPinballApplication.logD("AdMediatorAgent", "Initializing, pkgName '" + pkgName + "'..");
			
			admediator.initAdNetworks(pkgName, mActivity, false);
			
			AllPinballApplication.logD("AdMediatorAgent", "Init done.");

		} catch (IOException e) {
			// On IOException the AdMediator object still exists, so later show calls still reach
			// it.
			AllPinballApplication.logE("AdMediatorAgent", "Could not initialize properly");
			e.printStackTrace();
		}
		
	}

	@Override
	public void onStart(AllPinballActivity allPinballActivity) {
	}

	@Override
	public void onStop(AllPinballActivity allPinballActivity) {
	}

	@Override
	public void onPause(AllPinballActivity allPinballActivity) {
		paused = true;
	}

	@Override
	public void onResume(AllPinballActivity allPinballActivity) {
		if(paused) {
			paused = false;
			
		}
	}

	@Override
	public void onDestroy(AllPinballActivity allPinballActivity) {
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		return false;
	}

	@Override
	public boolean onTouchEvent( AllPinballActivity activity, MotionEvent evt )
	{
		return false;
	}

	@Override
	public boolean onBackPressed(AllPinballActivity allPinballActivity) {
		return false;
	}

}
