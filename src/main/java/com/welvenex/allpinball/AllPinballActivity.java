/*
 * Hosts the game's GL surface and, while loading, a full-screen splash layer that steps through a
 * static queue of still images and videos. onCreate builds the fullscreen window, wires the
 * application's renderer and touch listener into the surface, shows the first queued step and
 * starts a thread that times each step in 100 ms ticks and asks the UI thread, through mHandler,
 * to advance. That thread keeps the splash up while steps remain, UI readiness is below 100% or an
 * OBB download is flagged, then waits for the sonic files check to finish before hiding the layer.
 * The progress callbacks update the bar and text and set the volatile flags the thread polls,
 * while lifecycle, focus, key and back events go to the application's native calls and game
 * server.
 */
package com.welvenex.allpinball;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.LinkedList;
import java.util.Queue;

public class AllPinballActivity extends Activity {    
	
	protected ProgressDialog mPd = null;
	
	private boolean mHasFocus = false;
    private int mNavigationBarHeight = 0;
    
	/**
	 * One splash entry: a drawable or raw video resource id plus how long the splash thread keeps
	 * it before asking for the next one.
	 */
	public static class SplashStep {
		public int resourceId;
		public android.R.string resourceString;
		public int displayTimeInMs;
		
		public enum Type { Still, Video }
		
		public Type type; // set by AddSplashImage / AddSplashVideo
	}
	/**
	 * Static, so steps added before the activity exists are kept; poll() removes each step as it
	 * is shown, so a later instance does not replay it unless it is added again.
	 */
	static Queue<SplashStep> splashQueue;
	/**
	 * Carried in Message.arg1, not in what, and checked there by mHandler.
	 */
	static int kMessageNextSplashStep = 10001;
	
	/**
	 * When nonzero, onCreate appends this image as a still step lasting sSplashFrameTime ms.
	 */
	public static int sSplash0resourceId = 0;
	
	/**
	 * Default still-step duration, and the value a touch writes into mWaitTime to cut a step
	 * short.
	 */
	private static int sSplashFrameTime = 3000;
	
	/**
	 * Both adders create the queue on first use and append at its tail, so steps play in call
	 * order.
	 */
	public static void AddSplashImage(int resource, int nInMs) {
		if(splashQueue == null) splashQueue = new LinkedList<SplashStep>();
		SplashStep ss = new SplashStep();
		ss.type = SplashStep.Type.Still;
		ss.resourceId = resource;
		ss.displayTimeInMs = nInMs;
		splashQueue.add(ss);	
	}
	
	public static void AddSplashVideo(int resource, int nInMs) {
		if(splashQueue == null) splashQueue = new LinkedList<SplashStep>();
		SplashStep ss = new SplashStep();
		ss.type = SplashStep.Type.Video;
		ss.resourceId = resource;
		ss.displayTimeInMs = nInMs;
		splashQueue.add(ss);	
	}
	
	// Set on other threads and polled by the splash thread.
	private volatile boolean mUIisReady = false;
	/**
	 * Becomes true once sonic file preparation reports 100%; the splash thread's last wait loop
	 * spins on it.
	 */
	private volatile boolean mSonicFilesAreOk = false;
	/**
	 * While true, the splash thread keeps waiting, uiReadynessProgress is ignored and
	 * obbReadynessProgress drives the bar.
	 */
	public static volatile boolean mDownloadingObb = false;
	public AllPinballGLView mGlSurface;

	
	public View mMainView;
	private Animation mFadeIn;
	private Animation mFadeOut;
	private View mSplashView;
	private ImageView mSplashImage;
	private VideoView mSplashVideo;
	private TextView mSplashText;
	
	private Thread mSplashThread;
	
	/**
	 * Last reported percentage; the posted Runnables read it when they run, so they show the
	 * newest value rather than the one that posted them.
	 */
	private int mProgress = 0;
	/**
	 * Time in ms the current step has been up; the splash thread adds 100 per tick and resets it
	 * to 0 when it asks for the next step.
	 */
	private int mWaitTime = 0;
	protected ProgressBar mPB;

	/**
	 * Created on the thread that builds the activity, so ShowNextSplashStep runs on the UI thread
	 * even though the splash thread sends the request.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
              if(msg.arg1 == kMessageNextSplashStep) {
            	  ShowNextSplashStep();
              }
        }
	};

    private SplashStep currentSplashStep;
    
    /**
     * With the queue empty it only clears currentSplashStep, leaves the last image or video on
     * screen and returns false; otherwise it hides the previous step's view, loads the image or
     * starts the video, shows that view and returns true.
     */
    private boolean ShowNextSplashStep() {
    	boolean shown = false;
    	
		SplashStep newSplashStep = splashQueue.poll();
    	if(newSplashStep == null) {
    		currentSplashStep = null;
    	}
    	else  {
    		if(currentSplashStep != null) {
    			(currentSplashStep.type == SplashStep.Type.Video ? mSplashVideo : mSplashImage)
    			.setVisibility(View.GONE);
    		}
    		currentSplashStep = newSplashStep;

    		// start video or new image
    		if(currentSplashStep.type == SplashStep.Type.Still) {
    			mSplashImage.setImageResource(currentSplashStep.resourceId);
    			mSplashImage.requestFocus();
    		} else {
    			// Raw video resources are addressed by an android.resource URI made of the package
    			// name and the numeric resource id.
    			Uri uri=Uri.parse("android.resource://"+getPackageName()+"/"+ currentSplashStep.resourceId);
    			mSplashVideo.setVideoURI(uri);
    			mSplashVideo.requestFocus();
    			mSplashVideo.start();
    		}
    		
    		(currentSplashStep.type == SplashStep.Type.Video ? mSplashVideo : mSplashImage)
			.setVisibility(View.VISIBLE);
    		
    		mSplashView.forceLayout();
   		
    		shown = true;
    	}
    	
    	return shown;	
    }
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	AllPinballApplication.logD("+ AllPinballActivity::onCreate()");    
    	AllPinballApplication.sActivity = this;
    	AllPinballApplication.sApp.mRenderer.setActivity(this);
    	
        super.onCreate(savedInstanceState);
        
        // Appended after any steps added earlier, so it is shown first only when nothing else was
        // queued.
        if(sSplash0resourceId != 0) {
        	AddSplashImage(sSplash0resourceId, sSplashFrameTime);
        }
        
        // Setup fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Window wnd =getWindow();
        wnd.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // FLAG_LAYOUT_NO_LIMITS lets the window extend under the screen decorations, which the
        // immersive flags below then hide.
        wnd.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        
        
        mFadeIn = new AlphaAnimation(0.0f , 1.0f );
        mFadeIn.setInterpolator(new DecelerateInterpolator());
        mFadeIn.setDuration(750);
        mFadeOut = new AlphaAnimation(1.0f , 0.0f );
        mFadeOut.setInterpolator(new AccelerateInterpolator());
        mFadeOut.setDuration(750);

        setContentView(R.layout.main);
       
        mMainView = findViewById(R.id.MainLayout);
        mGlSurface = (AllPinballGLView)findViewById(R.id.APBMainView);
        mSplashView = findViewById(R.id.SplashLayout);
        mSplashView.setAnimation(mFadeIn);
        mSplashView.setBackgroundColor(0xff000000);
        mSplashImage = (ImageView)findViewById(R.id.splashscreen);
        mSplashVideo = (VideoView)findViewById(R.id.splashvideo);
        
        mSplashVideo.setVisibility(View.GONE);
        mSplashText = (TextView)findViewById(R.id.progress);
        
        mPB = (ProgressBar)findViewById(R.id.PB);
        mPB.setIndeterminate(true);
        
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
		
		Resources resources = getResources();
        // getIdentifier returns 0 when the platform has no navigation_bar_height dimension, in
        // which case navigationBarHeight reports 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            mNavigationBarHeight = resources.getDimensionPixelSize(resourceId);
        } else {
        	mNavigationBarHeight = 0;
        }
		
		mGlSurface.setOnTouchListener(AllPinballApplication.sApp.mTouchListener);
        mGlSurface.setRenderer(AllPinballApplication.sApp.mRenderer);		
        
		AllPinballApplication.logD("mGlSurface.setRenderer() done");
		
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    	
    	// Showing the first step before starting the thread means currentSplashStep is already set
    	// on the thread's first read, so that step gets its full time.
    	ShowNextSplashStep();
    	
		mSplashThread = new Thread() {
			public void run() {
				try {
					// The UI thread may swap or clear currentSplashStep at any time, so each check
					// reads it once.
					SplashStep step;
	        		mWaitTime = 0;
	    			// Each time a step runs out, mWaitTime returns to 0 and this condition holds
	    			// again, so the loop normally ends only after the handler has drained the
	    			// queue, setting currentSplashStep to null, and the UI is ready with no OBB
	    			// download flagged.
	    			while(((step = currentSplashStep) != null && mWaitTime < step.displayTimeInMs
	    					|| !mUIisReady
	    					|| mDownloadingObb
	    					))
	    			{
		    			sleep(100);
		    			mWaitTime += 100;
	    				step = currentSplashStep;
	    				// Example: a 3000 ms step reaches 3000 after 30 ticks; the count resets
	    				// and kMessageNextSplashStep is sent, and the step changes when the UI
	    				// thread handles it.
	    				if(step != null && mWaitTime >= step.displayTimeInMs) {
	    					mWaitTime = 0;
			        	    mHandler.sendMessage(Message.obtain(mHandler, 0,
			       					kMessageNextSplashStep, 0, 0)); 
	    				}
	    			}
	    			// The sonic files check starts only after the splash wait ends and runs on its
	    			// own thread, while this one polls every 100 ms for completion.
	    			_checkSonicFiles();
	    			while(!mSonicFilesAreOk) {
		    			sleep(100);
		    			mWaitTime += 100;
	    			}
	    			// Views may only be changed on the UI thread, so hiding the splash layer is
	    			// posted there.
	    			runOnUiThread(new Runnable() {
	        		     public void run() {
	            			if(mSplashView != null) {
	       			     	   mSplashView.setVisibility(View.GONE);
	            			}
	        		     }
	        		});
					
				} catch (final InterruptedException ignore) {
				}
			}
		};

		mSplashThread.start();
    	
		// initialize game services
		AllPinballApplication.sApp.mGameServer.onCreate(this, savedInstanceState);
		
		mPB.setIndeterminate(false);
    }
    
    
    /**
     * Ignored while an OBB download is flagged. Example: 0.425 gives (int)42.5 = 42 and the text
     * Loading 42%...; at 1.0 the text reads Loading 100% and mUIisReady releases the splash
     * thread's first wait.
     */
    public void uiReadynessProgress(final float value) {
    	if (!mDownloadingObb) {
	    	mProgress = (int)(100 * value);
	    	runOnUiThread(new Runnable() {
			     public void run() {
			    	if(mPB != null) {
				    	mPB.setMax(100);
				    	mPB.setProgress(mProgress);
		    		}
			    	if(mSplashText != null) {
			        	mSplashText.setText("Loading " + Integer.toString(mProgress) + "%" + (mProgress<100 ? "..." : ""));
			    	}
			     }
			});
	    	if(value >= 1.0f) {	
	    		mUIisReady = true;
	    	}
    	}
    }
    
    /**
     * Unlike the other two progress methods it is not gated by mDownloadingObb; reaching 1.0 sets
     * mSonicFilesAreOk, which ends the splash thread's last wait so it hides the splash layer.
     */
    public void sonicFilesPrepareProgress(final float value) {
    	mProgress = (int)(100 * value);
    	runOnUiThread(new Runnable() {
		     public void run() {
		    	if(mPB != null) {
			    	mPB.setMax(100);
			    	mPB.setProgress(mProgress);
	    		}
		    	if(mSplashText != null) {
		        	mSplashText.setText("Preparing resources " + Integer.toString(mProgress) + "%" + (mProgress<100 ? "..." : ""));
		    	}
		     }
		});
    	if(value >= 1.0f) {	
    		mSonicFilesAreOk = true;
    	}
    }

    
    /**
     * Acts only while mDownloadingObb is set; at 1.0 it marks the UI ready, but the splash thread
     * keeps waiting until mDownloadingObb is cleared.
     */
    protected void obbReadynessProgress(float value) {
    	if (mDownloadingObb) {
	    	mProgress = (int)(100 * value);
	    	runOnUiThread(new Runnable() {
			     public void run() {
			    	if(mPB != null) {
			    		mPB.setMax(100);
			    		mPB.setProgress(mProgress);
		    		}
			    	if(mSplashText != null) {
			    		mSplashText.setText("Loading resources " + Integer.toString(mProgress) + "%"+ (mProgress<100 ? "..." : ""));
			    	}
			     }
			});
	    	if(value >= 1.0f) {	
	    		mUIisReady = true;
	    	}
    	}
	}
    
    /**
     * Runs the resource manager's check on a separate thread so the splash thread can keep polling
     * mSonicFilesAreOk meanwhile.
     */
    private void _checkSonicFiles() {
		Thread thread = new Thread() {
            @Override
            public void run() {
				AllPinballApplication.sApp.mResourceManager.ensureSonicFilesAreOk(AllPinballActivity.this);
            }
		};
		
		thread.start();
    }
    
    
    public boolean isProgressDialogShown() {
    	return mPd != null;
    }

    /**
     * Replaces any shown dialog with a new one carrying text; null only dismisses, after which
     * isProgressDialogShown returns false.
     */
    public void updateProgress(final String text) {
    	if (mPd != null)
    		mPd.dismiss();
    	mPd = (text != null) ? ProgressDialog.show(this, "", text) : null;
    }
    

    
    public int navigationBarHeight() {
    	return mNavigationBarHeight;
    }

    /**
     * While a progress dialog is up, focus is only recorded and the native side is neither paused
     * nor resumed.
     */
    public void focusChanged(boolean hasWindowFocus) {
    	mHasFocus = hasWindowFocus;
    	
    	if (mPd == null) {
	    	if ( mHasFocus ) {
	            AllPinballApplication.sApp.jniResume();
	    	} else {
	            AllPinballApplication.sApp.jniPause();
	    	}
    	}
    }
    
    
    // while loading, a touch skips the current splash frame
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// Until the UI is ready every touch is consumed; a press sets mWaitTime to 3000, so a step
    	// of 3000 ms or less passes its limit on the next tick, while a 5000 ms step is only
    	// shortened to about 2000 ms more.
    	if (mUIisReady == true) {
    		return super.onTouchEvent(event);
    	} else {
    		if (event.getAction() == MotionEvent.ACTION_DOWN) {
	       		mWaitTime = sSplashFrameTime;
	    	}
    	}
    	return true;
    }
    
	/**
	 * The game server sees the result first; the default handling runs only when it returns false.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (AllPinballApplication.sApp.mGameServer.handleActivityResult(requestCode, resultCode, data) == false) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
    	int unicodeChar = e.getUnicodeChar();
    	
    	// Codes 65 to 90 are ASCII A to Z, so the flag is true only for uppercase Latin letters;
    	// every key reaches the native input either way.
    	boolean isUpperCaseOnly = unicodeChar >= 65 && unicodeChar <= 90;
    	AllPinballApplication.sApp.jniKeyInput(unicodeChar, keyCode, isUpperCaseOnly);

    	if (keyCode == KeyEvent.KEYCODE_ENTER) {
    		AllPinballApplication.hideKeyboard();
    	}
    	
    	// keys without a character (e.g. back) go to the default handling
    	if (unicodeChar == 0) {
    		return super.onKeyDown(keyCode, e);
    	}
    	return true;
    }
    
    @Override
    public boolean onKeyMultiple (int keyCode, int repeatCount, KeyEvent e) {
    	// With KEYCODE_UNKNOWN and ACTION_MULTIPLE the event carries a whole string, sent char by
    	// char with key code 0; every such call is consumed, whether or not it matches.
    	if (keyCode == KeyEvent.KEYCODE_UNKNOWN && e.getAction() == KeyEvent.ACTION_MULTIPLE)
    	{
    		String chars = e.getCharacters();
    		for (int i_end = chars.length(), i = 0; i != i_end; ++i)
    		{
    			char c = chars.charAt(i);
    			AllPinballApplication.sApp.jniKeyInput(c, 0, false);
    		}
    	}
    	return true;
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		AllPinballApplication.sApp.mGameServer.onStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AllPinballApplication.sApp.mGameServer.onStop(this);  
	}
    
    @Override
	protected void onDestroy() {
    	super.onDestroy();
    }
	
    @Override
    public void onPause() {
        super.onPause();
        // Pauses the native side and hides the soft keyboard each time the activity leaves the
        // foreground.
        AllPinballApplication.sApp.jniPause();
        AllPinballApplication.sApp.mGameServer.onPause(this);
        
        AllPinballApplication.hideKeyboard();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Resumes natively only with window focus; otherwise focusChanged(true) does it once focus
        // returns, provided no progress dialog is shown.
        if (mHasFocus) {
        	AllPinballApplication.sApp.jniResume();
        }
        
        AllPinballApplication.sApp.mGameServer.onResume(this);
    }
    
    @Override
    public void onBackPressed() {
    	// super is not called, so the default back handling that finishes the activity does not
    	// run; the press goes to the game server and the native side instead.
    	AllPinballApplication.sApp.mGameServer.onBackPressed(this);
    	AllPinballApplication.sApp.jniHardButtonBack();
    }
    
    public void onMenuPressed() {
    	AllPinballApplication.sApp.jniHardButtonMenu();
    }
}
