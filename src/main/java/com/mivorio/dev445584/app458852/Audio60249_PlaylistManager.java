/*
 * Runs playlist work on the IntentService worker thread for LOAD, EXPAND and SAVE intents, and
 * broadcasts each outcome. A static cached playlist links the steps: LOAD fills it, EXPAND reads
 * it and replaces it with the expanded result, and SAVE writes whatever it holds. Every status
 * change is also committed to SharedPreferences, so the static getStatus queries can read progress
 * from other components. CANCEL is acted on in onStartCommand on the main thread, which flags and
 * cancels the worker's current storage or expander objects through volatile fields.
 */
package com.mivorio.dev445584.app458852;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio60249_PlaylistManager extends IntentService {
	/**
	 * These fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistStorage playlistStore;
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status;
	/**
	 * This field is static, so the playlist outlives the service instance. Other components read
	 * and replace it through getCachedPlaylist and setCachedPlaylist.
	 */
	private static Playlist cachedPlaylist;
	
	public Audio60249_PlaylistManager() {
		super("Audio60249_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Playlist getCachedPlaylist() {
		return cachedPlaylist;
	}
	
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is young
	 * enough; otherwise it returns null and the status records why. A maxAge of zero or less
	 * disables the age check, and a negative age counts as stale. Example: with the default 24 h
	 * (86,400,000 ms), a file modified 25 h ago gives STALE and null.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;
		
		this.playlistStore = new Playlist.PlaylistStorage();
		
		if (this.playlistStore != null) {
			try {
				// The time is taken before loading, so the time the load takes is not counted
				// toward the file's age.
				long now = System.currentTimeMillis();
				this.playlistStore.load(this, fileName);
				if (this.playlistStore.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
					long age = now - this.playlistStore.lastModified;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = this.playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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
	
	/**
	 * Reads the status name last committed by setStatus and returns UNKNOWN when the key is
	 * absent. A stored string that is not an enum constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		SharedPreferences prefs;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		prefs = context.getSharedPreferences("com.mivorio.dev445584.app458852.Audio60249.PlaylistManager",
				Audio60249.MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	static void setCachedPlaylist(Playlist playlist) {
		cachedPlaylist = playlist;
	}
	
	/**
	 * On success, the status goes SAVING then SAVED, and a PLAYLIST_SAVED broadcast carries the
	 * file name. A null playlist, a null or empty file name, or an IOException ends instead in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (null != playlist && null != fileName && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistStore = new Playlist.PlaylistStorage(playlist);
			if (this.playlistStore == null)
				return;
			try
			{
				this.playlistStore.save(this, fileName);
				{
					setStatus(PlaylistStatus.SAVED);
				}
				Intent local = new Intent();
				local.setAction("com.mivorio.dev445584.app458852.Audio60249.PlaylistManager.broadcast.PLAYLIST_SAVED");
				local.addCategory(Intent.CATEGORY_DEFAULT);
				{
					local.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.FILENAME", fileName);
					
					this.sendBroadcast(local);
				}
				// This return skips the shared error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes the value synchronously, so a getStatus call made after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev445584.app458852.Audio60249.PlaylistManager",
				Audio60249.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor e = prefs.edit();
			if (null != e) {
				e.putString("STATUS", newStatus.name());
				e.commit();
				}
			}
	}
	
	/**
	 * The error broadcast always carries the current status name; the file name and playlist id
	 * are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent local = new Intent();
		local.setAction("com.mivorio.dev445584.app458852.Audio60249.PlaylistManager.broadcast.ERROR");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.STATUS", status.name());
		if (null != fileName)
			local.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.FILENAME", fileName);
		if (null != playlistId)
			local.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(local);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Each of these helpers re-reads the persisted status, so it reflects the service's state even
	 * when called from outside it.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		}
	
	/**
	 * Storage work is cancelled unless the status is SAVING, so a save in progress is left to
	 * finish. The expander is cancelled whenever it is still pending or running.
	 */
	@Override
	public void onDestroy() {
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() ||
				this.playlistStore.isRunning())) {
			this.playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
			}
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
			}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev445584.app458852.Audio60249.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.FILENAME");
				// The maximum age defaults to 24 hours when the extra is missing.
				final long maxAge = intent
						.getLongExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
				if (null != fileName && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked after the load returns and takes priority over any
					// result. It counts if the flag was set or if the storage or expander reports
					// cancelled.
					if (this.cancelRequested == true
							|| !( this.playlistStore == null || !this.playlistStore.isCancelled() )
							|| !( this.playlistExpander == null || !this.playlistExpander.isCancelled() )
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent local = new Intent();
							local.setAction("com.mivorio.dev445584.app458852.Audio60249.PlaylistManager.broadcast.PLAYLIST_LOADED");
							local.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is filled before the broadcast, so receivers can read the
							// playlist through getCachedPlaylist.
							cachedPlaylist = playlist;
							local.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.FILENAME", fileName);
							this.sendBroadcast(local);
							}
					} else {
						final Intent local = new Intent();
						local.setAction("com.mivorio.dev445584.app458852.Audio60249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						local.addCategory(Intent.CATEGORY_DEFAULT);
						// The not-loaded broadcast carries the status left by loadPlaylist, such
						// as STALE or NOT_FOUND, so receivers can tell why no playlist came back.
						local.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.STATUS", status.name());
						local.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.FILENAME", fileName);
						this.sendBroadcast(local);
						}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
						}
			} else if ("com.mivorio.dev445584.app458852.Audio60249.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist already cached by an earlier LOAD or by
				// setCachedPlaylist; without one it reports ERROR_EXPANDING.
				Playlist playlist = cachedPlaylist;
				if (null != playlist) {
					String playlistId = playlist.id;
					// These four ids name string-array resources holding the file, title,
					// description and type data that are passed to expand.
					int filesResId = intent
							.getIntExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent
							.getIntExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descrsResId = intent
							.getIntExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent
							.getIntExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent
							.getStringExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.FILENAME");
					// Saving is requested only when the flag is true and the file name is not
					// empty. A null file name passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean wantSaving = !"".equals(fileName) && intent
							.getBooleanExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (this.cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (null != resources) {
							// The expander takes the cached playlist's id and title, and the next
							// lines copy its other metadata so the expanded playlist keeps it.
							this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (this.playlistExpander != null) {
								String[] filesData = resources.getStringArray(filesResId);
								String[] titlesData = resources.getStringArray(titlesResId);
								String[] descrsData = resources.getStringArray(descrsResId);
								String[] typesData = resources.getStringArray(typesResId);
								this.playlistExpander.link = playlist.link;
								this.playlistExpander.author = playlist.author;
								this.playlistExpander.imageUrl = playlist.imageUrl;
								this.playlistExpander.description = playlist.description;
								this.playlistExpander.activityClassName = playlist.activityClassName;
								expandedPlaylist = this.playlistExpander
										.expand(filesData, titlesData, descrsData, typesData).getPlaylist();
								}
							}
						}
					// A cancelled expander is reported as CANCELLED_EXPANDING, even if expand
					// produced a result.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent local = new Intent();
							local.setAction("com.mivorio.dev445584.app458852.Audio60249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							local.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is replaced before the broadcast, and the optional save
							// below writes this expanded playlist.
							cachedPlaylist = expandedPlaylist;
							local.putExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.sendBroadcast(local);
							}
						if (wantSaving) {
							savePlaylist(expandedPlaylist, fileName);
							}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev445584.app458852.Audio60249.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.mivorio.dev445584.app458852.PlaylistManager.extra.FILENAME");
				// SAVE writes the cached playlist as it stands; if nothing is cached, the result
				// is ERROR_SAVING.
				savePlaylist(cachedPlaylist, fileName);
			} else if ("com.mivorio.dev445584.app458852.Audio60249.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
				}
			}
	}
	
	/**
	 * This runs on the main thread as each start intent arrives, before it is queued. That lets
	 * CANCEL reach work that is still running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int result;
		
		if (null != intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev445584.app458852.Audio60249.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelRequested = true;
				if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
					}
				if (this.playlistExpander != null) {
					this.playlistExpander.cancel();
					}
				// Stopping the service leads to onDestroy, which cancels any storage or expander
				// work that is still pending.
				this.stopSelf();
				}
			}
		
		// The CANCEL intent is still handed to the superclass and queued, and onHandleIntent then
		// does nothing with it.
		result = super.onStartCommand(intent, flags, startId);
		return result;
	}
}
