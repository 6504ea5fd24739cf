/*
 * Sends market operations to an IabHelper built in the constructor from the given context and
 * market key. kOP_GetMarketItems starts an asynchronous query over the operation's SKU list, and
 * kOP_BuyMarketItem launches the purchase flow for one SKU. A purchase returns through the
 * activity, whose result must be passed to handleActivityResult to reach IabHelper.
 */
package com.welvenex.allpinball.googleiap;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.welvenex.allpinball.AllPinballActivity;
import com.welvenex.allpinball.AllPinballApplication;
import com.welvenex.allpinball.AllPinballGameServer;
import com.welvenex.allpinball.AllPinballServerAgentInterface;
import com.welvenex.iab.IabHelper;

/**
 * Routes market operations to IabHelper. Its lifecycle hooks do nothing.
 */
public class GoogleIAPAgent implements AllPinballServerAgentInterface
{
	/**
	 * Created once in the constructor and not reassigned in this class.
	 */
	public IabHelper mIabHelper;
	
	private AllPinballGameServer mServer;

	public GoogleIAPAgent(Context context, AllPinballGameServer server, String marketKey)
	{
		mServer = server;
		mIabHelper = new IabHelper(context, marketKey);
	}

	public void logD(String msg)
	{
		// All log lines from this agent share the "GoogleIAPAgent" tag.
		AllPinballApplication.logD("GoogleIAPAgent", msg);
	}

	public void logE(String msg)
	{
		AllPinballApplication.logE("GoogleIAPAgent", msg);
	}

	@Override
	public boolean performOperation(Operation op) {
		if(op.mOperation == AllPinballServerAgentInterface.kOP_GetMarketItems) {
			logD("Getting market items");
			// mSkuList is set only by Operation's list constructor; any other constructor leaves
			// it null.
			mIabHelper.asyncQueryGetMarketItems(op.mSkuList);
		}
		else if(op.mOperation == AllPinballServerAgentInterface.kOP_BuyMarketItem) {
			logD("Buying market item");
			// The flow is launched on the static application activity, not a passed-in one;
			// mBoardName holds the SKU, and mScore of exactly 1 becomes the final boolean
			// argument.
			mIabHelper.launchPurchaseFlow(
				AllPinballApplication.sActivity,
				op.mBoardName, // sku
				1009001, // request code
				null,
				op.mScore == 1);
		}
		// Both recognised opcodes also end here, so the result does not show whether work was
		// started.
		return false;
	}

	@Override
	public void onCreate(AllPinballActivity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onStart(AllPinballActivity allPinballActivity) {
	}

	@Override
	public void onStop(AllPinballActivity allPinballActivity) {
	}

	@Override
	public void onPause(AllPinballActivity allPinballActivity) {
	}

	@Override
	public void onResume(AllPinballActivity allPinballActivity) {
	}

	@Override
	public void onDestroy(AllPinballActivity allPinballActivity) {
	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Every activity result goes to IabHelper, which decides whether it belongs to a purchase.
		return mIabHelper != null && mIabHelper.handleActivityResult(requestCode, resultCode, data);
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
