/*
 * Turns Android multi-touch events into one native call per affected pointer, with its
 * coordinates, a simplified action and its pointer id. Pointer down and up are folded into plain
 * down and up, so native code sees one kind of press per finger. Both methods synchronize on the
 * listener, so a push never interleaves with a flush.
 */
package com.welvenex.allpinball;

import android.view.MotionEvent;
import android.view.View;

public class AllPinballTouchListener implements View.OnTouchListener
{
	private static final String TAG = "TOUCH";

	@Override
	public synchronized boolean onTouch(
		View view,
		MotionEvent evt)
	{
		int action = evt.getActionMasked();
		int downUpPtrIndex = evt.getActionIndex();

		if ( action == MotionEvent.ACTION_POINTER_DOWN )
			action = MotionEvent.ACTION_DOWN;
		else if ( action == MotionEvent.ACTION_POINTER_UP )
			action = MotionEvent.ACTION_UP;

		int pointerCount = evt.getPointerCount();
		for ( int i = 0; i < pointerCount; ++i )
		{
			int id = evt.getPointerId(i);
			// On move every pointer is pushed; otherwise only the changed one. Example: two
			// fingers down and the second lifts, action index 1, so only index 1 is pushed as
			// ACTION_UP.
			if ( i == downUpPtrIndex || action == MotionEvent.ACTION_MOVE )
				jniPushTouchEvt(evt.getX(i), evt.getY(i), action, id);
		}

		// Returning true consumes the event, so the view keeps delivering the rest of the gesture
		// here.
		return true;
	}

	public synchronized void flushTouchList()
	{
		jniFlushTouchList();
	}

    private native void jniPushTouchEvt(
        float x, float y, int type, int pointerId );

    private native void jniFlushTouchList();
}
