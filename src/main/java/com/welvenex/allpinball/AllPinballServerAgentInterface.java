/*
 * Defines the contract each plug-in agent implements so the activity can drive it: Activity
 * lifecycle hooks, one performOperation entry point taking an Operation record, and
 * activity-result, touch and back-press hooks whose boolean tells whether the agent consumed the
 * event. Operation carries an opcode from the kOP_ constants plus generic fields whose meaning
 * depends on that opcode; the agents here reuse mBoardName for JSON text or a SKU and mScore as a
 * flag.
 */
package com.welvenex.allpinball;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import java.util.ArrayList;

public interface AllPinballServerAgentInterface
{
	public static class Operation
	{
		public int mOperation;
		public String mBoardName;
		public String mUserLogin;
		public String mUserEmail;
		public long mScore;
		public double mTimestamp;
		public ArrayList<String> mSkuList;

		/**
		 * The only constructor that sets every field; the shorter ones chain here with zero score,
		 * 0.0 timestamp and an empty board name, login and email always start empty, and mSkuList
		 * stays null.
		 */
		public Operation( int operation, String boardName, long score, double timestamp )
		{
			mOperation = operation;
			mBoardName = boardName;
			mUserLogin = "";
			mUserEmail = "";
			mScore = score;
			mTimestamp = timestamp;
		}
		public Operation( int operation, String boardName, long score )
		{
			this( operation, boardName, score, 0.0 );
		}
		public Operation( int operation, String boardName )
		{
			this( operation, boardName, 0, 0.0 );
		}
		public Operation( int operation )
		{
			this( operation, "", 0, 0.0 );
		}
		
		/**
		 * The only constructor that sets mSkuList; the list reference is stored as given, so later
		 * changes by the caller show through.
		 */
		public Operation(int operation, ArrayList<String> skuList)
		{
			this( operation, "", 0, 0.0 );
			mSkuList = skuList;
		}
	}

	/**
	 * Opcodes compared with == against Operation.mOperation; interface fields are implicitly
	 * final, so these cannot be reassigned.
	 */
	public static int kOP_Custom = 0;
	public static int kOP_Authorize = 1;
	public static int kOP_GetUserInfo = 2;
	public static int kOP_SetUserInfo = 3;
	public static int kOP_GetScores = 4;
	public static int kOP_SubmitScore = 5;
	public static int kOP_GetAchievements = 6;
	public static int kOP_ReportAchievement = 7;
	public static int kOP_GetMarketItems = 8;
	public static int kOP_BuyMarketItem = 9;
	public static int kOP_ShowBanner = 10; // Displays an interstitial banner full screen
	public static int kOP_ShowPortal = 11;
	public static int kOP_LogAction = 12;

	public void onCreate(AllPinballActivity activity, Bundle savedInstanceState);
	public void onStart(AllPinballActivity allPinballActivity);
	public void onStop(AllPinballActivity allPinballActivity);
	public void onPause(AllPinballActivity allPinballActivity);
	public void onResume(AllPinballActivity allPinballActivity);
	public void onDestroy(AllPinballActivity allPinballActivity);
	
	/**
	 * The boolean reports whether this agent claimed the operation.
	 */
	public boolean performOperation( Operation op );

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data);
	
	public boolean onTouchEvent( AllPinballActivity activity, MotionEvent evt );
	
	public boolean onBackPressed(AllPinballActivity allPinballActivity);
}
