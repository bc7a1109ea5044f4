/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a broadcast. Each status change is also written to SharedPreferences, so
 * other components can poll progress through the static helpers without a service instance. A
 * static current playlist links the jobs: LOAD fills it from storage, EXPAND builds a larger
 * playlist from it plus string-array resources and replaces it, and SAVE writes it out. CANCEL is
 * handled in onStartCommand on the main thread, so it can reach a job that is already running
 * instead of waiting in the queue behind it.
 */
package com.mivorio.dev445584.app458852;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio60251_PlaylistManager extends IntentService {
	
	public static final String ACTION_LOAD = "com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev445584.app458852.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev445584.app458852.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev445584.app458852.PlaylistManager.extra.STATUS";
	
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev445584.app458852.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev445584.app458852.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev445584.app458852.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev445584.app458852.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev445584.app458852.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev445584.app458852.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String PREFERENCES_NAME = "com.mivorio.dev445584.app458852.Audio60251.PlaylistManager";
	public static final String PREFERENCES_KEY_STATUS = "STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in int arithmetic before
	 * widening to long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Static, so a playlist loaded by one service instance is still visible after the service
	 * stops and to callers of getCurrentPlaylist in the same process.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * These fields are written on the worker thread and read in onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistStorage playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	
	public Audio60251_PlaylistManager() {
		super("Audio60251_PlaylistManager");
	}
	
	/**
	 * Reads the persisted status rather than the instance field, so any context can call this
	 * whether or not the service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus ps = getStatus(c);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus ps = getStatus(c);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The field feeds the broadcasts, and commit writes the preference synchronously, so a
	 * getStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(PREFERENCES_KEY_STATUS, status.name());
				e.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		// Falls back to UNKNOWN when nothing has been stored yet.
		if (prefs != null && prefs.contains(PREFERENCES_KEY_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	/**
	 * Carries the current status name so receivers can tell which step failed and how.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. On the
	 * cancelled path the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistStorage = new Playlist.PlaylistStorage();
		if (playlistStorage != null) {
			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				// On failure the status becomes ERROR_LOADING; on cancellation the method returns
				// null without touching the status.
				if (playlistStorage.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) {
					return result;
				}
				final long age = now - playlistStorage.lastModified;
				// A maxAgeMillis of zero or below turns the age check off. With the default
				// 86,400,000, an age of 90,000,000 gives STALE. A negative age, meaning
				// lastModified is later than now, is also treated as STALE.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = playlistStorage.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename reports ERROR_SAVING with an error
		// broadcast, without creating any storage.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStorage = new Playlist.PlaylistStorage(playlist);
			if (playlistStorage != null) {
				boolean success = false;
				try {
					playlistStorage.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				// success is set only after the save and its broadcast finish, so an IOException
				// from save leads here instead of to SAVED.
				if (!success) {
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Storage is not marked cancelled while the status is SAVING, so a save that is underway
		// when the service is destroyed is left to run.
		if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isRunning() || playlistStorage.isPending())) {
			playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Stops on the service-wide cancel flag or on cancellation seen by the storage
					// or the expander, and then reports CANCELLED_LOADING instead of a result.
					if (!cancelled && (playlistStorage == null || !playlistStorage.isCancelled())
							&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							final Playlist pl = playlist;
							if (pl != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast, so a receiver
								// that calls getCurrentPlaylist sees the new playlist.
								currentPlaylist = pl;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING, which lets the
							// receiver decide what to do next.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Reads the shared playlist once, so a concurrent setCurrentPlaylist cannot swap
				// the base partway through the expansion.
				final Playlist base = currentPlaylist;
				if (base != null) {
					final String basePlaylistId = base.id;
					// Each resource id defaults to 0 when its extra is missing.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING after the EXPANDED broadcast.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						saveAfterExpanding = true;
					}
					String[] files = null, descriptions = null, titles = null, trackTypes = null;
					// Checks for a CANCEL that arrived before the expansion started and returns
					// early with CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					} else if (base != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(base.id, base.title);
							if (playlistExpander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);

								// Copies the base playlist's metadata onto the expander so the
								// expanded playlist keeps it.
								playlistExpander.lastUpdated = base.lastUpdated;
								playlistExpander.link = base.link;
								playlistExpander.description = base.description;
								playlistExpander.sortOrder = base.sortOrder;
								playlistExpander.activityClassName = base.activityClassName;
								
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					
					// Cancellation is checked before the result, so a playlist produced just
					// before the cancel is still discarded.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						final Playlist pl = playlist;
						if (pl != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							// Saving follows the EXPANDED broadcast, so receivers hear about the
							// expansion first and about PLAYLIST_SAVED or ERROR afterwards.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. Setting it here first also covers the
				// path where savePlaylist rejects its input immediately.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//Nothing to do here
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as soon as the intent arrives, while a queued job may
			// still be running in onHandleIntent. Setting the flags here lets that running job
			// observe the cancellation.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// CANCEL is still passed on and queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
