/*
 * Connects a native application core to the Android main thread through shared static state.
 * create posts native initialization onto the UI thread once. It builds the single UIThread
 * instance and a scheduled executor with a core size of five. Native code then sends background
 * work items and delayed timers to that executor, and UI messages to a main-looper Handler; each
 * carries an opaque long that is handed back to a matching native callback. requestLoop runs the
 * native loop on the UI thread. free, forceRestart and restart reset the same statics, and most
 * entry points do nothing unless sActivity and sSystemCall are set.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UIThread implements Runnable {
	/**
	 * Bound to the main looper, so posts from any thread run on the UI thread.
	 */
	static Handler sUIHandler = new Handler(Looper.getMainLooper());
	private static Activity sActivity;
	public static UIThread sSystemCall;
	private static ScheduledThreadPoolExecutor sExecutor;
	public static boolean sForceRestart;
	/**
	 * True from create until the posted initialization runnable has finished.
	 */
	public static boolean sInitApp;
	
	public static Context getCurContext() {
		return sActivity;
	}
	public static Activity getCurActivity() {
		return sActivity;
	}
	/**
	 * A previously tracked activity gets its Hourglass destroy notification first, so create and
	 * destroy notifications stay paired; passing null only clears the tracked activity.
	 */
	public static void onCreateActivity(Activity aActivity) {
		if(sActivity != null) {
			Hourglass.onDestroyActivity();
		}
		sActivity = aActivity;
		if(sActivity != null) {
			Hourglass.onCreateActivity();
		}
	}
	/**
	 * Only the currently tracked activity is cleared, so a late destroy of an older activity after
	 * a newer one registered is ignored.
	 */
	public static void onDestroyActivity(Activity aActivity) {
		if(sActivity != null && sActivity == aActivity) {
			Hourglass.onDestroyActivity();
			sActivity = null;
		}
	}

	/**
	 * Libraries are loaded only while no instance exists; once initialized this returns true
	 * without loading again.
	 */
	public static boolean prepare() {
		return(sSystemCall == null ? loadLibs() : true);
	}
	/**
	 * dispatchWorkItem and dispatchTimer need the posted runnable to have run first, because
	 * sExecutor is assigned there.
	 */
	public static void create(Activity aActivity) {
		if(sSystemCall != null) {
			return;
		}
		sInitApp = true;
		sForceRestart = false;
		aActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				sSystemCall = new UIThread();
				sExecutor = new ScheduledThreadPoolExecutor(5);
				UIThread.appInit(Starter.sTemplatePath);
				Starter.sTemplatePath = null;
				sInitApp = false;
			}
		});
	}
	/**
	 * The flag is set before the native call, so a free arriving while it is set takes the restart
	 * path. If the native call throws, the Java side resets its static helpers, drops sSystemCall
	 * and starts App afresh while finishing the current activity.
	 */
	public static void forceRestart() {
		sForceRestart = true;		
		try {
			nativeForceRestart();
		} catch (Throwable e) {
			sForceRestart = false;
			TimerImpl.free();
			Hourglass.free();
			GraphicsImpl.cleanUpStatic();
			sSystemCall = null;
			sActivity.startActivity(new Intent(sActivity, App.class));
			sActivity.finish();	
		}
	}
	/**
	 * With a forced restart pending, this delegates to restart instead of terminating.
	 */
	public static void free() {
		if(sForceRestart) {
			UIThread.restart();
			return;
		}
		if(sActivity == null || sSystemCall == null) {
			return;
		}
        sActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
	            	// Queued work items and timers are dropped; those already running get up to 10 s
	            	// to finish before appTerm and the library unload.
	            	sExecutor.shutdownNow();
	            	sExecutor.awaitTermination(10000, TimeUnit.MILLISECONDS);
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
		    	// appTerm follows the executor shutdown, so callbacks still finishing run before
		    	// the native app is torn down, and libraries are unloaded only after appTerm.
		    	appTerm();
		    	unLoadLibs();
				TimerImpl.free();
				Hourglass.free();
				GraphicsImpl.cleanUpStatic();
			    sActivity.finish();
			    sExecutor = null;
			    // Cleared last, after which prepare loads the libraries again and create performs
			    // a full initialization.
			    sSystemCall = null;
			}
		});
	}
	public native static void appInit(String aTemplatePath);
	public native static void appTerm();
	public native static boolean loadLibs();
	public native static void unLoadLibs();
	public native static void nativeForceRestart();
	public native static void relaunch();
	@Override
	public void run() {
		nativeLoop();
	}
	public native static void nativeLoop();
	
	/**
	 * WorkItem, TimerHandler and UIMessage differ only in which native callback receives the
	 * stored value.
	 */
	static class WorkItem implements Runnable {
    	long mData;

    	WorkItem(long aData) {
    		mData = aData;
    	}
		@Override
		public void run() {
			workItemCallback(mData);
		}
	}
	public native static void workItemCallback(long aData);
	static class TimerHandler implements Runnable {
    	long mData;

    	TimerHandler(long aData) {
    		mData = aData;
    	}
		@Override
		public void run() {
			timerCallback(mData);
		}
	}
	public native static void timerCallback(long aData);
	static class UIMessage implements Runnable {
    	long mData;

    	UIMessage(long aData) {
    		mData = aData;
    	}
		@Override
		public void run() {
			uiCallback(mData);
		}
	}
	public native static void uiCallback(long aData);
	
	public static void requestLoop() {
		if(sActivity == null || sSystemCall == null)
			return;
		sActivity.runOnUiThread(sSystemCall);
	}
	public static boolean isMainThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * The flag is cleared first, so a later free terminates normally. The executor and libraries
	 * stay in place; only the Java-side helpers are reset before relaunch.
	 */
	public static void restart() {
		sForceRestart = false;
		if(sActivity == null || sSystemCall == null) {
			return;
		}
        sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TimerImpl.free();
				Hourglass.free();
				GraphicsImpl.cleanUpStatic();
		    	relaunch();
			}
		});
	}
    public static void dispatchWorkItem(long aData) {
    	sExecutor.execute(new WorkItem(aData));
    }
    /**
     * aDelay is in milliseconds, and the timer fires once.
     */
    public static void dispatchTimer(long aData, long aDelay) {
    	sExecutor.schedule(new TimerHandler(aData), aDelay, TimeUnit.MILLISECONDS);
    }
   
    /**
     * The runnable is returned as a handle, so removeUIRequest can cancel it if it has not run
     * yet.
     */
    public static Runnable addUIRequest(long aData) {
    	Runnable result = new UIMessage(aData);
    	sUIHandler.post(result);
    	return(result);
    }
    public static void removeUIRequest(Runnable aMsg) {
    	sUIHandler.removeCallbacks(aMsg);
    }
}
