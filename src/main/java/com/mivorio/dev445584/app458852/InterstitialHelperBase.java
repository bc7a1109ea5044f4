/*
 * Decides when an action runs relative to an interstitial ad, with the timing set by the subclass
 * through currentState. showOrRun stores the action and runs it at once, after a successful show,
 * or leaves it for onActivityResumed or onActivityStopped. runPendingAction clears it so it runs
 * at most once. A static broadcast receiver also watches audio playback state and, while a resume
 * is pending, remembers the item that was paused.
 */
package com.mivorio.dev445584.app458852;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
	/**
	 * These statics are shared across every subclass instance and by the receiver.
	 */
	static AudioItem pendingItem;
	static boolean resumePending;
	private Runnable pendingAction;
	boolean enabled = true;
	static Context appContext;
	static boolean interstitialShown;

	private static AudioServiceReceiver audioReceiver;

	/**
	 * Registers at most once, so a second call while registered does nothing.
	 */
	static void registerAudioReceiver(Context context)
	{
		if ( audioReceiver == null )
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev445584.app458852.broadcast.STATE_CHANGED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			context.registerReceiver(audioReceiver, filter);
		}
	}

	static void unregisterAudioReceiver(Context context)
	{
		if ( audioReceiver != null )
		{
			// An IllegalArgumentException from unregistering is caught, and the reference is
			// dropped either way so a later register call works.
			try
			{
				context.unregisterReceiver(audioReceiver);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			audioReceiver = null;
		}
	}

	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ( intent != null && "com.mivorio.dev445584.app458852.broadcast.STATE_CHANGED".equals(intent.getAction()) )
			{
				String stateName = intent.getStringExtra("com.mivorio.dev445584.app458852.extra.STATE");
				// The extra must hold the name of a PlaybackState constant for valueOf to succeed.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch ( state )
				{
					// Remember the paused item once if a resume is pending
					case Paused:
						if ( resumePending )
						{
							pendingItem = intent.getParcelableExtra("com.mivorio.dev445584.app458852.extra.CURRENT_ITEM");
							resumePending = false;
						}
						break;

					default:
						break;
				}
			}
		}
	}

	protected abstract boolean isActivityEligible(Activity activity);

	protected abstract boolean canShow(Activity activity);

	/**
	 * In the IMMEDIATE state the action runs before canShow, and the later call finds nothing
	 * pending. In AFTER_SHOW, or when canShow returns false, it runs right after. Other states
	 * leave it for the activity callbacks. Returns canShow's result.
	 */
	public final boolean showOrRun(Activity activity, Runnable action)
	{
		pendingAction = action;
		if ( currentState() == InterstitialState.IMMEDIATE )
		{
			runPendingAction();
			AdBanner.onInterstitialDone();
		}
		boolean didShow = canShow(activity);
		if ( ! didShow || currentState() == InterstitialState.AFTER_SHOW )
		{
			runPendingAction();
			AdBanner.onInterstitialDone();
		}
		return didShow;
	}

	protected final void onActivityResumed()
	{
		// Resume runs the action in ON_RESUME and ON_RESUME_OR_STOP, while stop runs it only in
		// ON_RESUME_OR_STOP.
		if ( currentState() == InterstitialState.ON_RESUME || currentState() == InterstitialState.ON_RESUME_OR_STOP )
			runPendingAction();
		AdBanner.onInterstitialDone();
	}

	protected final void onActivityStopped()
	{
		if ( currentState() == InterstitialState.ON_RESUME_OR_STOP )
			runPendingAction();
		AdBanner.onInterstitialDone();
	}

	protected void onActivityPaused(Activity activity)
	{
	}

	/**
	 * Runs the pending action once, if there is one.
	 */
	private void runPendingAction()
	{
		if ( pendingAction != null )
		{
			pendingAction.run();
			pendingAction = null;
		}
	}

	protected abstract int currentState();

	protected abstract boolean isReady();
}
