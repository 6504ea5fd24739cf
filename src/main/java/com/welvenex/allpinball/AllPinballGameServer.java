/*
 * Queues requests for agents and sends their JSON replies to native code. Each static request
 * method adds an Operation to mRequests under that queue's lock, then posts
 * kMessageGameServerOperation to the application handler. performOperations later drains the queue
 * and offers each operation to the registered agents in order until one accepts it. Replies go
 * through gameServerRespond to jniGameServerRespond. Activity lifecycle and input callbacks are
 * forwarded to the agents, and the static methods work through the instance stored in mGameServer.
 */
package com.welvenex.allpinball;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllPinballGameServer
{
	/**
	 * Set by the constructor to the newest instance; every static request method dereferences it,
	 * so calling one before any instance exists throws NullPointerException.
	 */
	public static AllPinballGameServer mGameServer = null;
	/**
	 * Starts true and is only read here, through isAgeCriteriaMet.
	 */
	public static boolean mAgeCriteriaMet = true;
	
	/**
	 * Registration order is priority order: performOperations and the boolean callbacks stop at
	 * the first agent that returns true.
	 */
	private LinkedList<AllPinballServerAgentInterface> mAgents;
	
	/**
	 * Filled by the static request methods and drained by performOperations; every access is
	 * synchronized on this queue object.
	 */
	private Queue<AllPinballServerAgentInterface.Operation> mRequests;
	
	public Integer tableId(String name)
	{
		// Exact, case-sensitive match to ids 1000 to 1014, with 0 for any other name; for example
		// "Snow" gives 1011 and "snow" gives 0. A null name throws NullPointerException.
		return name.equals("WildWest") ? 1000 : 
			name.equals("TheDeep")? 1001 :
			name.equals("JungleStyle")? 1002 :
			name.equals("Slayer")? 1003 :
			name.equals("AcDc")? 1004 :
			name.equals("Platoon")? 1005 :
			name.equals("NavySeals")? 1006 :
			name.equals("MissingInAction")? 1007 :
			name.equals("RedPlanet")? 1008 :
			name.equals("Arcade")? 1009 :
			name.equals("DaVinci")? 1010 :
			name.equals("Snow")? 1011 :
			name.equals("Rock")? 1012 :
			name.equals("AliceInChains") ? 1013 :
			name.equals("BulletValentine")? 1014 : 0;
	}
	
	/**
	 * Replaces the static mGameServer, so a later instance takes over the static entry points with
	 * its own empty queue and agent list.
	 */
	public AllPinballGameServer(Context context)
	{
		mGameServer = this;
		mRequests = new LinkedList<>();
		mAgents = new LinkedList<>();
	}
	
	/**
	 * There is no duplicate check, so an agent registered twice is called twice for each forwarded
	 * callback.
	 */
	public void registerAgent(AllPinballServerAgentInterface agent)
	{
		mAgents.add(agent);
	}
	
	public void terminate()
	{
	}
	
	/**
	 * Builds {"operation":op,"result":succeeded,"params":[...]}, where each element of params must
	 * itself be a JSON object string. When params is null, the "params" key is left out; an empty
	 * array gives "params":[].
	 */
	public void gameServerRespond(int op, boolean succeeded, String[] params)
	{
		JSONObject o = new JSONObject();
		try
		{
			o.put("operation", op);
			o.put("result", succeeded);
			if (params != null)
			{
				JSONArray arr = new JSONArray();
				for (int i = 0; i < params.length; i++)
				{
					// A param that is not a JSON object, such as a bare string or an array, throws
					// JSONException; the catch below then only logs it, and no reply is sent for
					// this operation.
					JSONObject item = new JSONObject(params[i]);
					arr.put(i, item);
				}
				o.put("params", arr);
			}
			gameServerRespond(o.toString());
		}
		catch (JSONException e)
		{
			AllPinballApplication.logE("gameServerRespond() failed");
			e.printStackTrace();
		}
	}
	
	/**
	 * Same reply shape without a "params" key.
	 */
	public void gameServerRespond(int op, boolean succeeded)
	{
		JSONObject o = new JSONObject();
		try
		{
			o.put("operation", op);
			o.put("result", succeeded);
			gameServerRespond(o.toString());
		}
		catch (JSONException e)
		{
			AllPinballApplication.logE("gameServerRespond() failed");
			e.printStackTrace();
		}
	}
	
	/**
	 * Every reply passes through here. Any exception thrown on the way to the native call is
	 * posted to the application handler as kMessageCriticalAlert, with the exception message as
	 * the payload.
	 */
	public void gameServerRespond(String json)
	{
		try
		{
			String jsonCopy = new String(json);
			AllPinballApplication.logD("-_-: " + jsonCopy);
			jniGameServerRespond(jsonCopy);
		} catch (Exception e)
		{
			AllPinballApplication.sApp.mHandler.sendMessage(
					Message.obtain(	AllPinballApplication.sApp.mHandler,
							AllPinballApplication.kMessageCriticalAlert, e.getMessage()));
		}
	}
	
	/**
	 * Only logs the message; a null message is ignored.
	 */
	public void showProgress(final String message)
	{
		if (message != null)
		{
			AllPinballApplication.logD("Progress: " + message);
		}
	}
	
	/**
	 * The lock is held while agents run, so threads calling the static request methods block until
	 * the whole queue is drained. When there are no agents, every operation is only logged as
	 * unprocessed.
	 */
	public void performOperations()
	{
		AllPinballApplication.logD("AllPinballGameServer: + performOperations()");
		synchronized (mRequests)
		{
			while (!mRequests.isEmpty())
			{
				boolean operationProcessed = false;
				AllPinballServerAgentInterface.Operation operation = mRequests.poll();
				for (int i = 0; i < mAgents.size(); i++)
				{
					AllPinballServerAgentInterface serverAgent = mAgents.get(i);
					boolean operationResult = false;
					try
					{
						operationResult = serverAgent.performOperation(operation);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						// An agent that throws gets a failure reply sent for the operation, but
						// the loop still tries later agents, so one of them may handle it and
						// reply again.
						gameServerRespond(operation.mOperation, false);
					}
					if (operationResult == true)
					{
						operationProcessed = true;
						break;
					}
				}
				if (operationProcessed == false)
				{
					AllPinballApplication.logD("Unknown or unprocessed Operation " + operation.mOperation);
				}
			}
		}
		AllPinballApplication.logD("AllPinballGameServer: - performOperations()");
	}
	/**
	 * Static, so shared by every instance. It makes onCreate forward to the agents once, until
	 * onDestroy clears it.
	 */
	static private boolean _created = false;
	public void onCreate(AllPinballActivity activity, Bundle savedInstanceState)
	{
		if (!_created)
		{	
			AllPinballApplication.logD("AllPinballGameServer: Creating agents..");
			for (int i = 0; i < mAgents.size(); i++)
			{
				AllPinballServerAgentInterface serverAgent = mAgents.get(i);
				serverAgent.onCreate(activity, savedInstanceState);
			}
			_created = true;
			AllPinballApplication.logD("AllPinballGameServer: created.");
		}
	}	
		
	public void onDestroy(AllPinballActivity activity)
	{
		if (_created)
		{
			AllPinballApplication.logD("AllPinballGameServer: Destroying agents..");
			for (int i = 0; i < mAgents.size(); i++)
			{
				AllPinballServerAgentInterface serverAgent = mAgents.get(i);
				serverAgent.onDestroy(activity);
			}
			_created = false;
			AllPinballApplication.logD("AllPinballGameServer: destroyed.");
		}
	}
	
	/**
	 * Unlike onCreate and onDestroy, this and the next three callbacks are forwarded with no
	 * _created check.
	 */
	public void onStart(AllPinballActivity activity)
	{
		for (int i = 0; i < mAgents.size(); i++)
		{
			AllPinballServerAgentInterface serverAgent = mAgents.get(i);
			serverAgent.onStart(activity);
		}
	}
	public void onStop(AllPinballActivity activity)
	{
		for (int i = 0; i < mAgents.size(); i++)
		{
			AllPinballServerAgentInterface serverAgent = mAgents.get(i);
			serverAgent.onStop(activity);
		}		
	}
	
	public void onPause(AllPinballActivity activity)
	{
		for (int i = 0; i < mAgents.size(); i++)
		{
			AllPinballServerAgentInterface serverAgent = mAgents.get(i);
			serverAgent.onPause(activity);
		}		
	}
	
	public void onResume(AllPinballActivity activity)
	{
		for (int i = 0; i < mAgents.size(); i++)
		{
			AllPinballServerAgentInterface serverAgent = mAgents.get(i);
			serverAgent.onResume(activity);
		}		
	}
	
	/**
	 * The first agent that returns true consumes the event and later agents are not called; the
	 * result is false when no agent claims it.
	 */
	public boolean onBackPressed(AllPinballActivity activity)
	{
		for (int i = 0; i < mAgents.size(); i++)
		{
			AllPinballServerAgentInterface serverAgent = mAgents.get(i);
			if (serverAgent.onBackPressed(activity) == true)
			{
				return true;
			}
		}
		return false;
	}
	
	public boolean onTouchEvent(AllPinballActivity activity, MotionEvent event)
	{
		for (int i = 0; i < mAgents.size(); i++)
		{
			AllPinballServerAgentInterface serverAgent = mAgents.get(i);
			if (serverAgent.onTouchEvent(activity, event) == true)
			{
				return true;
			}
		}
		return false;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		for (int i = 0; i < mAgents.size(); i++)
		{
			AllPinballServerAgentInterface serverAgent = mAgents.get(i);
			if (serverAgent.handleActivityResult(requestCode, resultCode, data) == true)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Each static request follows this pattern: enqueue under the lock, then post the message
	 * after releasing it. Each request posts its own message, but one performOperations run drains
	 * everything queued, so later messages may find the queue empty.
	 */
	public static void action(String requestJson)
	{
		synchronized (mGameServer.mRequests)
		{
			// kOP_Custom carries the raw request JSON. The handler message that follows is
			// what triggers performOperations.
			mGameServer.mRequests.add(new AllPinballServerAgentInterface.Operation(AllPinballServerAgentInterface.kOP_Custom, requestJson));
		}
		AllPinballApplication.sApp.mHandler.sendMessage(
				Message.obtain(	AllPinballApplication.sApp.mHandler,
						AllPinballApplication.kMessageGameServerOperation));
	}	
	
	public static void authorize(boolean forced)
	{
		synchronized (mGameServer.mRequests)
		{
			AllPinballServerAgentInterface.Operation op = new AllPinballServerAgentInterface.Operation(AllPinballServerAgentInterface.kOP_Authorize);
			// The forced flag travels in mScore as 1 or 0.
			op.mScore = forced == true? 1L : 0L;
			mGameServer.mRequests.add(op);
		}
		AllPinballApplication.sApp.mHandler.sendMessage(
				Message.obtain(	AllPinballApplication.sApp.mHandler,
						AllPinballApplication.kMessageGameServerOperation));
	}

	/**
	 * Enqueues the board id for the agents.
	 */
	public static void getScores(String boardId)
	{
		synchronized (mGameServer.mRequests)
		{
			mGameServer.mRequests.add(new AllPinballServerAgentInterface.Operation(AllPinballServerAgentInterface.kOP_GetScores, boardId));
		}
		AllPinballApplication.sApp.mHandler.sendMessage(
				Message.obtain(	AllPinballApplication.sApp.mHandler,
						AllPinballApplication.kMessageGameServerOperation));
	}

	/**
	 * The board id, score and timestamp travel unchanged in the Operation.
	 */
	public static void submitScore(String boardId, long score, double ts)
	{
		synchronized (mGameServer.mRequests)
		{
			mGameServer.mRequests.add(new AllPinballServerAgentInterface.Operation(AllPinballServerAgentInterface.kOP_SubmitScore, boardId, score, ts));
		}
		AllPinballApplication.sApp.mHandler.sendMessage(
				Message.obtain(	AllPinballApplication.sApp.mHandler,
						AllPinballApplication.kMessageGameServerOperation));
	}

	public static void getUserInfo()
	{
		synchronized (mGameServer.mRequests)
		{
			mGameServer.mRequests.add(new AllPinballServerAgentInterface.Operation(AllPinballServerAgentInterface.kOP_GetUserInfo));
		}
		AllPinballApplication.sApp.mHandler.sendMessage(
				Message.obtain(	AllPinballApplication.sApp.mHandler,
						AllPinballApplication.kMessageGameServerOperation));
	}

	public static void setUserInfo(String nickName, String email)
	{
		synchronized (mGameServer.mRequests)
		{
			// The nickname and email are set on the Operation before it is queued, so the agents
			// see both fields.
			AllPinballServerAgentInterface.Operation op = new AllPinballServerAgentInterface.Operation(AllPinballServerAgentInterface.kOP_SetUserInfo);
			op.mUserLogin = nickName;
			op.mUserEmail = email;
			mGameServer.mRequests.add(op);
		}
		AllPinballApplication.sApp.mHandler.sendMessage(
				Message.obtain(	AllPinballApplication.sApp.mHandler,
						AllPinballApplication.kMessageGameServerOperation));
	}
	
	/**
	 * Each item id gets the package name and a dot in front, so item "x" in package p becomes
	 * "p.x". A null array throws inside the lock, before anything is queued.
	 */
	public static void getMarketItems(String[] items)
	{
		synchronized (mGameServer.mRequests)
		{
			ArrayList<String> skuList = new ArrayList<String>();
			for (int i = 0; i < items.length; i++)
			{
				skuList.add(AllPinballApplication.sApp.getPackageName() + "." + items[i]);
			}
			mGameServer.mRequests.add(new AllPinballServerAgentInterface.Operation(AllPinballServerAgentInterface.kOP_GetMarketItems, skuList));
		}
		AllPinballApplication.sApp.mHandler.sendMessage(
				Message.obtain(	AllPinballApplication.sApp.mHandler,
						AllPinballApplication.kMessageGameServerOperation));
	}

	
	public static void buyMarketItem(String item, boolean store)
	{
		synchronized (mGameServer.mRequests)
		{
			// Uses the same package prefix as getMarketItems, and encodes the store flag as 1 or
			// 0.
			mGameServer.mRequests.add(new AllPinballServerAgentInterface.Operation(AllPinballServerAgentInterface.kOP_BuyMarketItem, AllPinballApplication.sApp.getPackageName() + "." + item, store == true? 1L : 0L));
		}
		AllPinballApplication.sApp.mHandler.sendMessage(
				Message.obtain(	AllPinballApplication.sApp.mHandler,
						AllPinballApplication.kMessageGameServerOperation));
	}

	public static void showBanner(boolean show)
	{
		synchronized (mGameServer.mRequests)
		{
			// Passes an empty string, and encodes the show flag as 1 or 0.
			mGameServer.mRequests.add(new AllPinballServerAgentInterface.Operation(AllPinballServerAgentInterface.kOP_ShowBanner, "", show == true? 1L : 0L));
		}
		AllPinballApplication.sApp.mHandler.sendMessage(
				Message.obtain(	AllPinballApplication.sApp.mHandler,
						AllPinballApplication.kMessageGameServerOperation));
	}
	
	public static void showPortal()
	{
		synchronized (mGameServer.mRequests)
		{
			// Queues kOP_ShowPortal with an empty string argument.
			mGameServer.mRequests.add(new AllPinballServerAgentInterface.Operation(AllPinballServerAgentInterface.kOP_ShowPortal, ""));
		}
		AllPinballApplication.sApp.mHandler.sendMessage(
				Message.obtain(	AllPinballApplication.sApp.mHandler,
						AllPinballApplication.kMessageGameServerOperation));
	}
	
	public static void logAction(String action)
	{
		synchronized (mGameServer.mRequests)
		{
			// Queues the action string as the operation's argument.
			mGameServer.mRequests.add(new AllPinballServerAgentInterface.Operation(AllPinballServerAgentInterface.kOP_LogAction, action));
		}
		AllPinballApplication.sApp.mHandler.sendMessage(
				Message.obtain(	AllPinballApplication.sApp.mHandler,
						AllPinballApplication.kMessageGameServerOperation));
	}
	
	public static boolean isAgeCriteriaMet()
	{
		return mAgeCriteriaMet;
	}
	
    public native void jniGameServerRespond(String orderJson);
}
