/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and passes results to other components through a static shared playlist and broadcasts. Each
 * step records a status both in a volatile field and in SharedPreferences, so the static
 * readStatus helpers can report progress from any context. A load that is fresh fills the shared
 * slot; an expand reads that slot, builds a new playlist from four string-array resources,
 * replaces the slot and may save it; a save writes the slot to a file. Cancel intents are acted on
 * in onStartCommand, on the main thread, so they can reach work already running in onHandleIntent.
 */
package com.mivorio.dev445584.app458852;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio73861_PlaylistManager extends IntentService
{
	/**
	 * Static slot outliving the service instance: LOAD fills it, EXPAND reads then replaces it,
	 * SAVE writes whatever it holds.
	 */
	private static Playlist sharedPlaylist = null;

	/**
	 * Latest status set by setStatus; broadcastError and the not-loaded broadcast read it for
	 * EXTRA_STATUS, so the status must be set before those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private static final String PREFS_NAME = "com.mivorio.dev445584.app458852.Audio73861.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev445584.app458852.Audio73861.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev445584.app458852.Audio73861.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev445584.app458852.Audio73861.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev445584.app458852.Audio73861.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev445584.app458852.Audio73861.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev445584.app458852.Audio73861.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev445584.app458852.Audio73861.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev445584.app458852.Audio73861.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev445584.app458852.Audio73861.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev445584.app458852.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev445584.app458852.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev445584.app458852.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev445584.app458852.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev445584.app458852.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev445584.app458852.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev445584.app458852.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev445584.app458852.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev445584.app458852.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * One day: 24 * 60 * 60 * 1000 = 86400000 ms, used when a load intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000L;

	/**
	 * Volatile because the worker thread assigns expander and storage while onStartCommand and
	 * onDestroy read them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistStorage storage;

	/**
	 * Set only by a cancel intent in onStartCommand; load and expand check it on the worker
	 * thread.
	 */
	private volatile boolean cancelled;


	/**
	 * Returns the stored playlist, or null if it is missing, stale, failed, cancelled or
	 * unreadable; the status names which. On cancel the status stays LOADING.
	 */
	private Playlist loadPlaylistFile(final String filename,
		final long maxAgeMilliseconds)
	{
		Playlist playlist = null;

		// Try to load the playlist from the specified file
		storage = new Playlist.PlaylistStorage();
		if (storage != null)
		{
			try
			{
				// Taken before the read so the age is measured from when loading began.
				final long now = System.currentTimeMillis();

				storage.load(this, filename);
				if (storage.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (storage.isCancelled() || storage.hasFailed())
					;
				else
				{
					// Check if the playlist is too old
					long age = now - storage.lastModified;
					// A max age of zero or less turns the age check off, and a negative age
					// (lastModified after now) counts as stale. Example: max 86400000 and a file
					// 7200000 ms old gives FRESH; a file 90000000 ms old gives STALE.
					if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds))
					{
						// Only use the playlist if it isn't too old
						playlist = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException x)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException x)
			{
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status that setStatus commits, so code outside the service can query it; gives
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	static void setSharedPlaylist(final Playlist newPlaylist)
	{
		sharedPlaylist = newPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * True while a load or expand intent is being handled, as seen through the persisted status.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	public Audio73861_PlaylistManager()
	{
		super("Audio73861_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Stop any work in progress
		if (status != PlaylistStatus.SAVING)
		{
			if (storage != null && (storage.isPending() || storage.isRunning()))
				storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// Committed first so isLoadingOrExpanding reports true for the whole read.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
				DEFAULT_MAX_AGE_MILLISECONDS);
			Playlist playlist = null;

			// A null or empty filename skips loading and reports ERROR_LOADING below.
			if (filename != null && !"".equals(filename))
			{
				playlist = loadPlaylistFile(filename, maxAgeMilliseconds);

				// Any of the three cancel signals wins over the result and is reported as an error
				// broadcast with CANCELLED_LOADING, not as PLAYLIST_NOT_LOADED.
				if (cancelled || (storage != null && storage.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// The shared slot is filled before the broadcast is sent, so receivers can
						// fetch the playlist with getSharedPlaylist; status stays FRESH.
						setSharedPlaylist(playlist);

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						this.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getSharedPlaylist();
			Playlist expandedPlaylist = null;
			String playlistId = null;

			if (playlist != null)
			{
				playlistId = playlist.id;

				// Missing resource ids default to 0, and all four are passed to getStringArray
				// below.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
					0);
				final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a non-empty filename; a null filename passes this test
				// and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding =
					(!"".equals(filename) && intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false));

				// A cancel that arrived before expansion returns here without creating an
				// expander.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null)
						{
							final String[] filePaths = resources.getStringArray(filesResId);
							final String[] trackNames = resources.getStringArray(titlesResId);
							final String[] trackDescriptions = resources.getStringArray(
								descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);

							// The source playlist's metadata is copied onto the expander before
							// expand runs; the four arrays are passed in the same order as read.
							expander.author = playlist.author;
							expander.link = playlist.link;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.activityClassName = playlist.activityClassName;

							expandedPlaylist = expander.expand(filePaths, trackNames, trackDescriptions,
								trackTypes).getPlaylist();
						}
					}
				}

				// Cancellation during expansion is checked before the result, so it is reported as
				// CANCELLED_EXPANDING even if a playlist was returned.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					if (expandedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replacing the slot before broadcasting means a later SAVE writes the
						// expanded playlist.
						setSharedPlaylist(expandedPlaylist);

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
							expandedPlaylist.id);
						this.sendBroadcast(broadcastIntent);
					}

					// Saving in the same intent moves the status from EXPANDED to SAVING, then
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever the shared slot holds; a null slot gives ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getSharedPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Checks the playlist and filename, writes through a new storage, then broadcasts
	 * PLAYLIST_SAVED with the filename, or an error with ERROR_SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// Set again here because the expand path calls this without passing through
			// ACTION_SAVE.
			setStatus(PlaylistStatus.SAVING);

			// Replacing storage means a later cancel in onStartCommand targets this save.
			storage = new Playlist.PlaylistStorage(playlist);
			if (storage != null)
			{
				try
				{
					storage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.sendBroadcast(broadcastIntent);
				}
				catch (IOException x)
				{
					x.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can mark the current
	 * storage and expander while onHandleIntent is still busy; the intent still goes to super and
	 * later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;

			if (storage != null)
				storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new status as soon
	 * as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;

		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the current field, so callers set the status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.sendBroadcast(broadcastIntent);
	}
}
