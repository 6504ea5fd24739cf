/*
 * Message dialog with one OK button that, when built as critical, terminates the application
 * through its application object once pressed.
 */
package com.welvenex.allpinball;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public class AllPinballAlertDialog extends AlertDialog {

	private boolean mCritical;
	public String mErrorMessage;
	
	// public constructor
	public AllPinballAlertDialog(Context context, String errMsg, boolean critical) {
		// A null context falls back to the current activity, or the application object when there
		// is none.
		super(context != null ? context : AllPinballApplication.sActivity != null ? AllPinballApplication.sActivity : AllPinballApplication.sApp);
		
		mCritical = critical;
		mErrorMessage = errMsg;
		setMessage(errMsg);
	}
	
	@Override
	public void onCreate(Bundle savedInstance) {
		// Not cancelable, so back presses and outside touches do not close it and OK is the only
		// button offered.
		setCancelable(false);
		setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   if (mCritical) {
	        		   AllPinballApplication.sApp.terminate();
	        	   }
	           }
	       });
		
		super.onCreate(savedInstance);
	}
}
