/*
 * A background service that loads, expands and saves a playlist, one queued intent at a time, and
 * reports each result as a broadcast. The last status is written to shared preferences, so the
 * static query methods can read it from any context without a bound service. The current playlist
 * lives in a static field and outlives any one service instance. An expand works on whatever a
 * previous load or expand left there, and it can save its result when asked. A cancel request is
 * handled in onStartCommand, and the loader and expander fields let it reach the work that is
 * running.
 */
package com.mivorio.dev445584.app458852;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio73862_PlaylistManager extends IntentService {
	/**
	 * ACTION_CANCEL takes effect in onStartCommand. When it later reaches onHandleIntent, it does
	 * nothing there.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev445584.app458852.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev445584.app458852.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev445584.app458852.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev445584.app458852.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev445584.app458852.PlaylistManager.extra.FILENAME";
	/**
	 * When this extra is absent, a load uses DEFAULT_MAX_AGE_MILLISECS, which is 1000*60*60*24 =
	 * 86,400,000 ms, or one day. A value of zero or less turns off the age check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev445584.app458852.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev445584.app458852.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev445584.app458852.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev445584.app458852.PlaylistManager.extra.PLAYLIST_ID";

	// Defaults
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Carries EXTRA_STATUS (STALE, NOT_FOUND or ERROR_LOADING) and EXTRA_FILENAME.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Carries EXTRA_STATUS, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID when broadcastError is given
	 * them.
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.broadcast.ERROR";

	// Shared preferences file holding the last status
	private static final String PREFS_NAME = "com.mivorio.dev445584.app458852.Audio73862.PlaylistManager";

	/**
	 * Holds the last value passed to setStatus. Each new service instance starts again at UNKNOWN,
	 * while the persisted copy keeps the older value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so a playlist set by one service instance is still there for the next intent or
	 * instance.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the main thread reads it in onStartCommand and onDestroy while the worker
	 * thread assigns it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistStorage loader;

	/**
	 * Set only in onStartCommand and never cleared, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;

	public Audio73862_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio73862_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the read was neither cancelled nor failed and the file's age is
	 * within the limit. In every other case it returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		// Assigned before the read starts so that a cancel from the main thread reaches this read.
		loader = new Playlist.PlaylistStorage();
		if (loader != null) {
			try {
				// The time is taken before the read, so the measured age leaves out the load time.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				// On a cancelled read the status is left as it was; a cancelled or failed read
				// gives null.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = now - loader.lastModified;

					// Example: with maxAge 86,400,000 and lastModified 90,000,000 ms ago, the age
					// is over the limit, so the status is STALE and the result is null. A
					// lastModified in the future gives a negative age, which also counts as STALE
					// unless maxAge is zero or less.
					if ((maxAgeMillisecs <= 0L) || ((playlistAge >= 0L) && (playlistAge <= maxAgeMillisecs))) {
						result = loader.toPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch has to come before the IOException catch, because
				// FileNotFoundException is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * A missing key gives UNKNOWN. A stored name must match a PlaylistStatus constant, because
	 * valueOf throws for any other string.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty destFile, or an IOException all end in ERROR_SAVING and an
	 * error broadcast carrying destFile. Only a save that completes sends
	 * BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String destFile) {
		boolean saved = false;

		if ((playlist != null) && (destFile != null) && !("".equals(destFile))) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces any earlier loader. While status is SAVING, onDestroy does not cancel it.
			loader = new Playlist.PlaylistStorage(playlist);

			if (loader != null) {
				try {
					loader.save(this, destFile);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();

					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					broadcast.putExtra(EXTRA_FILENAME, destFile);

					sendBroadcast(broadcast);

					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(destFile, null);
		}
	}

	/**
	 * commit writes synchronously, so getStatus called right after this returns already sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status comes from the field, so callers must call setStatus before this method.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		// EXPANDING counts as loading.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		// EXPANDING counts as saving too, because an expand with EXTRA_SAVE_AFTER_EXPANDING ends
		// in savePlaylist.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) { // A running save is left to finish
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED; // Try to cause it to end.
			}
		}

		// The expander is cancelled whatever the status is, including during a save.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time, in the order they arrive.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Persisted first, so isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// A cancel flag, a cancelled loader, or a cancelled expander each turns the
					// outcome into CANCELLED_LOADING, even when a playlist was read.
					if (!cancelled && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled()))) { // If cancellation was not requested
						if (playlist != null) { // Loading was successful
							if (playlist != null) {
								Intent broadcast = new Intent();

								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// The playlist is stored before the broadcast goes out, so a
								// receiver can fetch it with getCurrentPlaylist.
								setCurrentPlaylist(playlist);

								broadcast.putExtra(EXTRA_FILENAME, filename);

								sendBroadcast(broadcast);
							}
						} else { // Loading was unsuccessful
							Intent broadcast = new Intent();

							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// This can be STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());

							broadcast.putExtra(EXTRA_FILENAME, filename);

							sendBroadcast(broadcast);
						}
					} else { // Cancellation was requested while the loader was still running
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist loadedPlaylist = getCurrentPlaylist();

				if (loadedPlaylist != null) {
					String origPlaylistId = loadedPlaylist.id; // Keep the ID of the original playlist for error broadcasts

					// An absent extra gives 0, and 0 is not a valid resource ID, so callers need
					// to pass all four arrays.
					int fileagesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving. A null filename passes this check, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist finishedPlaylist = null;

					// A cancel that arrived before this point stops the expand before any work is
					// done.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else {
						if (loadedPlaylist != null) {
							Resources res = getResources();

							if (res != null) {
								expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);

								if (expander != null) {
									String[] fileages = res.getStringArray(fileagesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									// Only the metadata is copied from the loaded playlist. The
									// tracks come from the four resource arrays.
									expander.description = loadedPlaylist.description;
									expander.imageUrl = loadedPlaylist.imageUrl;
									expander.author = loadedPlaylist.author;
									expander.link = loadedPlaylist.link;
									expander.activityClassName = loadedPlaylist.activityClassName;

									finishedPlaylist = expander.expand(fileages, titles, descriptions, trackTypes).getPlaylist();
								}
							}
						}
					}

					// This is checked before the result, so a cancelled expand reports
					// CANCELLED_EXPANDING even if a playlist came back.
					if ((expander != null) && (expander.isCancelled())) { // Cancellation was requested while the expander was still running
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylistId);
					} else {
						if (finishedPlaylist != null) { // Expanding the playlist was successful
							setStatus(PlaylistStatus.EXPANDED);

							if (finishedPlaylist != null) {
								Intent broadcast = new Intent();

								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// The expanded playlist replaces the loaded one before the
								// broadcast is sent.
								setCurrentPlaylist(finishedPlaylist);

								broadcast.putExtra(EXTRA_PLAYLIST_ID, finishedPlaylist.id);

								sendBroadcast(broadcast);
							}

							// The save runs after the expand broadcast, so the status goes
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(finishedPlaylist, filename);
							}
						} else { // Expanding was unsuccessful
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, origPlaylistId);
						}
					}
				} else {
					// No playlist has been loaded yet, so the error broadcast carries neither a
					// filename nor an ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// With no current playlist this ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) { }
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel acts at once instead of waiting
	 * behind the queued work. Every intent still goes to super and is queued for onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

				if (!(loader == null)) {
					loader.state = Playlist.PlaylistStorage.StorageState.CANCELLED; // Try to get the loader to stop working
				}

				if (!(expander == null)) {
					expander.cancel(); // Try to get the expander to stop working so we can clean up
				}

				stopSelf(); // Trigger a call to onDestroy()
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
