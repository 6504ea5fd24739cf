/*
 * Hosts the game's OpenGL surface and gives native code a way to show or hide the soft keyboard
 * and trigger a haptic tick through the application's static helpers. Its input connection asks
 * the IME for raw key events instead of edited text. Each window focus change is forwarded to the
 * activity, and immersive fullscreen is then applied again.
 */
package com.welvenex.allpinball;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

public class AllPinballGLView extends GLSurfaceView {
    /**
     * Static, so every instance uses the last constructed view's context, which must be an
     * AllPinballActivity or the cast throws.
     */
    private static AllPinballActivity mActivity;

    public AllPinballGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mActivity = (AllPinballActivity)context;

        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.actionLabel = "";
        outAttrs.hintText = "";
        outAttrs.initialCapsMode = 0;
        outAttrs.initialSelEnd = outAttrs.initialSelStart = -1;
        outAttrs.label = "";
        outAttrs.imeOptions =
                EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        | EditorInfo.IME_ACTION_DONE;
        // TYPE_NULL with a non-editor BaseInputConnection makes the keyboard send key events
        // rather than composed text.
        outAttrs.inputType = InputType.TYPE_NULL;

        return new BaseInputConnection(this, false);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        mActivity.focusChanged(hasWindowFocus);

        final View decorView = mActivity.getWindow().getDecorView();
        int uiOptions =  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navbar
        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE; // immersive fullscreen
        // Applied on every focus change so fullscreen returns after a dialog or the keyboard has
        // taken focus.
        decorView.setSystemUiVisibility(uiOptions);
    }

    public void showKeyboard()
    {
        AllPinballApplication.logD("showKeyboard()", "showing..");

        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open even though the view does not report itself as a
        // text editor.
        imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
    }

    public void hideKeyboard() {
        InputMethodManager mgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    public void bzz()
    {
        AllPinballApplication.logD("bzz..");

        // A short vibration of the virtual-key kind, subject to the view's and the system's haptic
        // settings.
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }
}
