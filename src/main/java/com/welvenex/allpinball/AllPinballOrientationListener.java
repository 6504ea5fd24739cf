package com.welvenex.allpinball;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Snaps the sensor angle to an orientation index 0..3 and forwards it to native code only when one
 * is determined.
 */
public class AllPinballOrientationListener extends OrientationEventListener
{
    /**
     * -1 means no orientation has been determined yet.
     */
    private int mCurrentOrientation = -1;

    public AllPinballOrientationListener(Context context)
    {
    	super(context);
    }

    @Override
    public void onOrientationChanged(int iOrientation)
    {
        int newOrientation = -1;

        // Snap the sensed angle to one of the four right angle orientations;
        // angles falling between the ranges are left undetermined
        if (iOrientation >= 0)
        {
            // Angles from 35 to 325 map only inside the bands 56..124, 146..214 and 236..304. The
            // gaps between bands stay undetermined, so 130 keeps the previous value. Angles 0..34
            // and 326..359 give 0.
            if (iOrientation <= 325 && iOrientation >= 35)
            {
                // 90 degree orientation
                if (iOrientation > 55 && iOrientation < 125)
                {
                    newOrientation = 1;
                }
                // 180 degree orientation
                else if (iOrientation > 145 && iOrientation < 215)
                {
                    newOrientation = 2;
                }
                // 270 degree orientation
                else if (iOrientation > 235 && iOrientation < 305)
                {
                    newOrientation = 3;
                }
            }
            else
            {
                newOrientation = 0;
            }

            if (newOrientation >= 0)
            {
                // constrain the orientation to be between 0 and 3
                newOrientation = (newOrientation < 0) ? 3
                        : (newOrientation > 3) ? 0 : newOrientation;
            }
            // use the previous orientation if one was not calculated from the sensor
            else
            {
                newOrientation = mCurrentOrientation;
            }
        }

        // A negative sensor angle, or a gap angle before any orientation is known, leaves -1, and
        // nothing is sent. A determined value is sent on every event, even when it is unchanged.
        if ((newOrientation >= 0))
        {
            mCurrentOrientation = newOrientation;
            jniOrientationChanged(mCurrentOrientation);
        }
    }

    private native void jniOrientationChanged(int aiOrientation);
}
