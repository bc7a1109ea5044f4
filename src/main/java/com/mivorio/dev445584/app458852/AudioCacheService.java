/*
 * Keeps an in-memory map of audio items keyed by source uri and coordinates three helper services:
 * a file downloader, a cache saver and a cache loader. Each helper is started with an Intent and
 * reports back through broadcasts, which the three inner receivers turn into status updates and
 * rebroadcasts under this service's own actions. Clients reach it by binding (onBind wraps the
 * CacheBinding methods) or through start commands handled in onStartCommand. Every status change
 * on the map goes through cacheStatusChanged, which broadcasts it and forwards it to an optional
 * external listener. Switching cache files is ordered: queueLoad stores the new name in
 * pendingFile and saves the current map, and the saver's completion broadcast then starts the
 * pending load.
 */
package com.mivorio.dev445584.app458852;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheBinding {
	final private Handler handler = new Handler();

	/**
	 * Name of a cache file waiting for the current save to finish; empty means nothing is queued.
	 */
	private String pendingFile = "";
	private boolean saving;
	private boolean loading;
	/**
	 * Name of the file whose contents are in cacheMap; it stays empty until a load succeeds, and
	 * queueLoad reads empty as "nothing to save before loading".
	 */
	private String cacheFileName = "";
	/**
	 * loadingFile and savingFile hold the name of the load or save in flight; replies whose
	 * FILENAME does not match are ignored, and onCreate resets both to empty.
	 */
	private String loadingFile;
	private String savingFile;
	/**
	 * Replaced wholesale when a load completes and set to null in onDestroy, which is why each
	 * delegate below checks for null.
	 */
	private CacheBinding cacheMap = new AudioCacheMap();
	private StatusListener statusListener;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	
	/**
	 * Translates downloader broadcasts into item status changes and forwards the DOWNLOADING,
	 * DOWNLOADED and ERROR events under this service's actions.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent receiverIntent) {
			String action = receiverIntent.getAction();
			if ("com.mivorio.dev445584.app458852.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String file = receiverIntent.getStringExtra("com.mivorio.dev445584.app458852.extra.FROM_URI");
				// Events for uris not in the current map are dropped, e.g. a download that
				// finishes after a load has swapped in a different map.
				if (file != null && file.length() > 0 && cacheMap.hasItem(file)) {
					String filename = receiverIntent.getStringExtra("com.mivorio.dev445584.app458852.extra.TO_PATH");
					cacheMap.setStatus(file, CacheItem.Status.DOWNLOADING);
					broadcastDownloading(file, filename);
				}
			}
			if ("com.mivorio.dev445584.app458852.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String file = receiverIntent.getStringExtra("com.mivorio.dev445584.app458852.extra.FROM_URI");
				if (file != null && file.length() > 0 && cacheMap.hasItem(file)) {
					String filename = receiverIntent.getStringExtra("com.mivorio.dev445584.app458852.extra.TO_PATH");
					// The downloaded flag is set before the status so anything reacting to the
					// DOWNLOADED status finds the item already marked downloaded.
					cacheMap.setDownloaded(file, true);
					cacheMap.setStatus(file, CacheItem.Status.DOWNLOADED);
					// AUTOPLAY is echoed from the original download request so the final broadcast
					// tells listeners whether to start playback.
					boolean play = receiverIntent.getBooleanExtra("com.mivorio.dev445584.app458852.extra.AUTOPLAY", false);
					broadcastDownloaded(file, filename, play);
				}
			} else if ("com.mivorio.dev445584.app458852.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String file = receiverIntent.getStringExtra("com.mivorio.dev445584.app458852.extra.FROM_URI");
				if (file != null && file.length() > 0 && cacheMap.hasItem(file)) {
					cacheMap.setStatus(file, CacheItem.Status.CANCELLED);
				}
			} else if ("com.mivorio.dev445584.app458852.FileDownloader.broadcast.ERROR".equals(action)) {
				String file = receiverIntent.getStringExtra("com.mivorio.dev445584.app458852.extra.FROM_URI");
				if (file != null && file.length() > 0 && cacheMap.hasItem(file)) {
					cacheMap.setStatus(file, CacheItem.Status.ERROR);
					String error_message = receiverIntent.getStringExtra("com.mivorio.dev445584.app458852.extra.ERROR_MESSAGE");
					// With a message the error broadcast carries the uri and text; without one a
					// bare error with an empty FILE extra is sent.
					if (error_message != null && error_message.length() > 0)
						broadcastError(file, error_message);
					else
						broadcastError();
				}
			}
		}
	}
	
	/**
	 * All three outcomes end a save the same way: the saving state is cleared and any queued load
	 * starts, so a queued load proceeds whatever the save result.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent receiverIntent) {
			String action = receiverIntent.getAction();
			if ("com.mivorio.dev445584.app458852.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = receiverIntent.getStringExtra("com.mivorio.dev445584.app458852.extra.FILENAME");
				// Matching against savingFile drops replies for saves this instance did not start
				// or has since superseded with another name.
				if (filename != null && filename.equals(savingFile)) {
					broadcastSaved(filename);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						// loadCache already clears pendingFile when it starts that name; this
						// reset also drops the name when loadCache declined, e.g. because that
						// file is already loading.
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev445584.app458852.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = receiverIntent.getStringExtra("com.mivorio.dev445584.app458852.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.mivorio.dev445584.app458852.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = receiverIntent.getStringExtra("com.mivorio.dev445584.app458852.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	
	/**
	 * On LOADED the whole map is replaced by the parcelled one from the loader and its name
	 * becomes the current cache file; cancel and error leave the previous map active.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent receiverIntent) {
			String action = receiverIntent.getAction();
			if ("com.mivorio.dev445584.app458852.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = receiverIntent.getStringExtra("com.mivorio.dev445584.app458852.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					cacheFileName = filename;
					cacheMap = (AudioCacheMap) receiverIntent.getParcelableExtra("com.mivorio.dev445584.app458852.extra.AUDIO_CACHE");
					// If the loaded file was also the queued one, the queue is cleared so a later
					// save completion does not load it a second time.
					if (filename.equals(pendingFile)) {
						pendingFile = "";
					}
					// The listener is attached to the new map object here; without this, status
					// changes on the loaded map would no longer be broadcast or forwarded.
					cacheMap.setStatusListener(cacheStatusChanged);
					broadcastLoaded(filename);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev445584.app458852.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = receiverIntent.getStringExtra("com.mivorio.dev445584.app458852.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.mivorio.dev445584.app458852.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = receiverIntent.getStringExtra("com.mivorio.dev445584.app458852.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}
	
	/**
	 * The single listener installed on each map this service holds: it broadcasts STATUS_CHANGE,
	 * then calls the external listener set through setStatusListener, if any.
	 */
	StatusListener cacheStatusChanged = new StatusListener() {
		@Override
		public void onStatusChanged(String filename, CacheItem.Status status) {
			broadcastStatus(filename, status);
			if (statusListener != null)
				statusListener.onStatusChanged(filename, status);
		}};

	/**
	 * Starts the saver service with the cache map and the target file name,
	 * unless that file is already being saved.
	 */
	private void saveCache(String filename) {
		// A second call for the name already in savingFile is dropped; a different name overwrites
		// savingFile, so replies for the earlier save are then ignored.
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFile)) {
			Intent saveIntent = new Intent(this, AudioCacheSaver.class);
			saveIntent.putExtra("com.mivorio.dev445584.app458852.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
			saveIntent.putExtra("com.mivorio.dev445584.app458852.extra.FILENAME", filename);
			saving = true;
			savingFile = filename;
			startService(saveIntent);
		}
	}

	/**
	 * Starts the loader service for the given cache file, unless that file is already being loaded.
	 */
	final void loadCache(String filename) {
		// Same duplicate rule as saveCache, using loadingFile; a null cacheMap, as after
		// onDestroy, stops any load from starting.
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(loadingFile)) {
			Intent loadIntent = new Intent(this, AudioCacheLoader.class);
			loadIntent.putExtra("com.mivorio.dev445584.app458852.extra.FILENAME", filename);
			loading = true;
			loadingFile = filename;
			startService(loadIntent);
			if (filename.equals(pendingFile))
				pendingFile = "";
		}
	}
	
	/*
	 * Queue a load operation
	 * 
	 * If there is no cache then load it immediately
	 * If there is a cache loaded with the same file name then clear any queued load
	 * If there is a cache loaded and the file name is different then
	 * queue the filename, start a save and when the save is complete
	 * then the new load will begin
	 */
	public final void queueLoad(String filename) {
		// filename must not be null. Example: with "a.dat" loaded, queueLoad("b.dat") sets
		// pendingFile to "b.dat" and saves "a.dat"; the SAVED reply for "a.dat" calls
		// loadCache("b.dat"), and its LOADED reply makes "b.dat" the current file.
		if (filename.length() > 0) {
			if (cacheFileName == null || cacheFileName.length() == 0) {
				loadCache(filename);
			} else if (!filename.equals(cacheFileName)) {
				pendingFile = filename;
				saveCache(cacheFileName);
			} else {
				pendingFile = "";
			}
		}
	}
	
	public final void cancelDownload(String from_uri) {
		if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
			CacheItem.Status status = cacheMap.getStatus(from_uri);
			// only a running download is cancelled, a queued one is left alone
			if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
				// Only the CANCEL request is sent here; the status becomes CANCELLED when the
				// downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
				Intent cancelIntent = new Intent("com.mivorio.dev445584.app458852.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.mivorio.dev445584.app458852.extra.FROM_URI", from_uri);
				startService(cancelIntent);
			}
		}
	}
	
	/**
	 * Sets where playback of the uri resumes, in ms (0 restarts it); unknown uris are left alone.
	 */
	public final void setPosition(String from_uri, int position) {
		// hasItem is checked first so getItem is dereferenced only for uris the map knows.
		if (cacheMap != null && cacheMap.hasItem(from_uri))
			cacheMap.getItem(from_uri).position = position;
	}

	/**
	 * If cached, data exists, and file exists then do a file availability broadcast immediately,
	 * otherwise set status to queued and start the downloading service.
	 **/
	public final boolean download(String from_uri, boolean overWrite, boolean autoPlay) {
		// Returns true when the file is served from cache or a download was started; false for a
		// null or empty uri, no map, or unavailable storage.
		if (cacheMap != null && from_uri != null && from_uri.length() > 0) {
			// overWrite or an uncached item skips the cache check and falls through to a fresh
			// download.
			if (overWrite || !cacheMap.isCached(from_uri)) {
			} else {
				String to_path = cacheMap.getPath(from_uri);
				File toFile = new File(to_path);
				// A cached item whose file is gone from disk also falls through, so it is
				// downloaded again rather than reported as ready.
				if (toFile.exists()) {
					cacheMap.setStatus(from_uri, CacheItem.Status.READY);
					broadcastAlreadyInCache(from_uri, to_path, autoPlay);
					return true;
				}
			}

			if (CacheStorage.isAvailable()) {
				cacheMap.setStatus(from_uri, CacheItem.Status.QUEUED);
				File cache = new File(cacheMap.getCachePath());
				// Makes sure the cache directory exists before the downloader writes into it; an
				// already existing directory is fine.
				cache.mkdirs();
				// The path is built and stored in the map before the Intent reads it back, so the
				// item and the downloader share one target path.
				String to_path = cacheMap.buildPath(from_uri);
				cacheMap.setPath(from_uri, to_path);
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.mivorio.dev445584.app458852.extra.FROM_URI", from_uri);
				downloadIntent.putExtra("com.mivorio.dev445584.app458852.extra.TO_PATH", cacheMap.getPath(from_uri));
				downloadIntent.putExtra("com.mivorio.dev445584.app458852.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.mivorio.dev445584.app458852.extra.AUTOPLAY", autoPlay);
				// The downloader always gets OVERWRITE false; the overWrite argument only decides
				// whether the cached copy is bypassed above.
				downloadIntent.putExtra("com.mivorio.dev445584.app458852.extra.OVERWRITE", false);
				ArrayList<String> list = new ArrayList<String>();
				list.add("text/html");
				downloadIntent.putStringArrayListExtra("com.mivorio.dev445584.app458852.extra.UNACCEPTABLE_MIME_TYPES", list);
				startService(downloadIntent);
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes the cached file of the given uri; returns true if the request was accepted.
	 */
	public final boolean deleteCachedFile(String from_uri) {
		// Returns true as soon as the request is accepted, before the delete finishes; the outcome
		// arrives later as a DELETED or ERROR broadcast. A cached uri with an empty path also
		// returns true without doing anything.
		if (cacheMap != null && from_uri != null && from_uri.length() > 0 && CacheStorage.isAvailable()
				&& cacheMap.isCached(from_uri)) {
			String path = cacheMap.getPath(from_uri);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					// The callback uses from_uri and path captured here and runs when the delete
					// task reports its result.
					CacheFileDeleteTask deleter = new CacheFileDeleteTask(
							new CacheFileDeleteTask.DeleteCallback() {
								@Override
								public void onResult(boolean result) {
									if (result) {
										// Same reset as the missing-file branch below: the item is
										// no longer downloaded but stays in the map as READY, so
										// it can be downloaded again.
										cacheMap.setDownloaded(from_uri, false);
										cacheMap.setStatus(from_uri, CacheItem.Status.READY);
										broadcastDeleted(from_uri, path);
									} else {
										String message = getString(R.string.unable_to_delete_file,
												path);
										broadcastError(from_uri, message);
									}
								}
							});
					deleter.execute(path);

				} else {
					// The file is already gone, so the item is reset directly and no broadcast is
					// sent.
					cacheMap.setDownloaded(from_uri, false);
					cacheMap.setStatus(from_uri, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}
	
	void broadcastAlreadyInCache(String from_uri, String to_path, boolean auto_play) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev445584.app458852.AudioCache.broadcast.ALREADY_IN_CACHE");
		// With CATEGORY_DEFAULT added, only receivers whose filter lists that category match; the
		// filters in onCreate add it for the same reason.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev445584.app458852.extra.FROM_URI", from_uri);
		intent.putExtra("com.mivorio.dev445584.app458852.extra.TO_PATH", to_path);
		intent.putExtra("com.mivorio.dev445584.app458852.extra.AUTOPLAY", auto_play);
		sendBroadcast(intent);
	}
	
	void broadcastDownloading(String from_uri, String to_path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev445584.app458852.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev445584.app458852.extra.FROM_URI", from_uri);
		intent.putExtra("com.mivorio.dev445584.app458852.extra.TO_PATH", to_path);
		sendBroadcast(intent);
	}

	void broadcastDownloaded(String from_uri, String to_path, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev445584.app458852.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev445584.app458852.extra.FROM_URI", from_uri);
		intent.putExtra("com.mivorio.dev445584.app458852.extra.TO_PATH", to_path);
		intent.putExtra("com.mivorio.dev445584.app458852.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev445584.app458852.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev445584.app458852.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev445584.app458852.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// FILE is set to an empty string so receivers always find a non-null value in this extra.
		intent.putExtra("com.mivorio.dev445584.app458852.extra.FILE", "");
		sendBroadcast(intent);
	}

	void broadcastError(String file) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev445584.app458852.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev445584.app458852.extra.FILE", file);
		sendBroadcast(intent);
	}

	final void broadcastStatus(String filename, CacheItem.Status status) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev445584.app458852.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name string rather than the enum itself.
		intent.putExtra("com.mivorio.dev445584.app458852.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev445584.app458852.extra.FILE", filename);
		sendBroadcast(intent);
	}

	void broadcastError(String uri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev445584.app458852.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev445584.app458852.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev445584.app458852.extra.FILE", uri);
		sendBroadcast(intent);
	}

	void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev445584.app458852.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev445584.app458852.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev445584.app458852.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev445584.app458852.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/*
	 * Broadcasts that the item has been deleted
	 */
	void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev445584.app458852.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev445584.app458852.extra.FROM_URI", uri);
		intent.putExtra("com.mivorio.dev445584.app458852.extra.TO_PATH", path);
		sendBroadcast(intent);
	}

	// CacheBinding methods delegate to the cache map when there is one
	@Override
	public final CacheItem getItem(String filename) {
		if (cacheMap != null)
			return cacheMap.getItem(filename);
		else
			return CacheItem.empty();
	}

	@Override
	public final String getCachePath() {
		if (cacheMap != null)
			return cacheMap.getCachePath();
		else
			return "";
	}

	@Override
	public final void setStatusListener(StatusListener statusListener) {
		this.statusListener = statusListener;
	}

	@Override
	public final void setProgress(String from_uri, int progress) {
		if (cacheMap != null)
			cacheMap.setProgress(from_uri, progress);
	}

	@Override
	public final void setProgressAndStatus(String from_uri, int progress,	CacheItem.Status status) {
		if (cacheMap != null)
			cacheMap.setProgressAndStatus(from_uri, progress, status);
	}

	@Override
	public final boolean hasItem(String from_uri) {
		if (cacheMap != null)
			return cacheMap.hasItem(from_uri);
		else return false;
	}

	@Override
	public final void setStatus(String from_uri, CacheItem.Status status) {
		if (cacheMap != null)
			cacheMap.setStatus(from_uri, status);
	}

	@Override
	public final void setPath(String from_uri, String to_path) {
		if (cacheMap != null)
			cacheMap.setPath(from_uri, to_path);
	}

	@Override
	public final void setDownloaded(String from_uri, boolean downloaded) {
		if (cacheMap != null)
			cacheMap.setDownloaded(from_uri, downloaded);
	}

	@Override
	public final boolean isCached(String from_uri) {
		if (cacheMap != null)
			return cacheMap.isCached(from_uri);
		else
			return false;
	}

	@Override
	public final CacheItem.Status getStatus(String from_uri) {
		if (cacheMap != null)
			return cacheMap.getStatus(from_uri);
		else
			return CacheItem.Status.NONE;
	}

	@Override
	public final String getPath(String from_uri) {
		if (cacheMap != null)
			return cacheMap.getPath(from_uri);
		else
			return "";
	}

	@Override
	public final String getFileName(String from_uri) {
		if (cacheMap != null)
			return cacheMap.getFileName(from_uri);
		else
			return "";
	}

	@Override
	public final String buildPath(String from_uri) {
		if (cacheMap != null)
			return cacheMap.buildPath(from_uri);
		else
			return "";
	}

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, so clients call the CacheBinding
        // methods on it directly.
        return new ServiceBinder<CacheBinding>(this);
    }

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind instead of onBind when clients bind again
		// after all had unbound.
		return true;
	}
	
	@Override
	public void onCreate() {
		// A missing map or the EMPTY_MAP sentinel is replaced by a fresh map before the listener
		// is attached.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP)
			cacheMap = new AudioCacheMap();
		cacheMap.setStatusListener(cacheStatusChanged);
		// Each receiver is created and registered once; the null checks skip registration if it
		// already exists.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev445584.app458852.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev445584.app458852.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev445584.app458852.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev445584.app458852.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
			
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev445584.app458852.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev445584.app458852.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev445584.app458852.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// The saving state is reset when the receiver is registered, so no stale name can
				// match a reply.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev445584.app458852.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev445584.app458852.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev445584.app458852.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From TIRAMISU on, the flag overload is used and RECEIVER_NOT_EXPORTED keeps broadcasts
		// from other apps out of these receivers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so the closing save's reply reaches none of them here;
		// savingFile is reset to empty before saveCache, so that save is never dropped as a
		// duplicate.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		// Writes the current cache file back; if none was ever loaded, the empty name makes
		// saveCache do nothing.
		saveCache(cacheFileName);
		if (cacheMap != null)
			cacheMap.setStatusListener(null);
		// The map is released after the save request holds it, so later delegate calls fall back
		// to their empty defaults.
		cacheMap = null;
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; SAVE_CACHE and LOAD_CACHE fall back to a fixed default file
        // name when FILENAME is missing or empty.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev445584.app458852.AudioCache.action.SAVE_CACHE")) {
        	String filename = intent.getStringExtra("com.mivorio.dev445584.app458852.extra.FILENAME");
        	if (filename == null || filename.length() == 0)
        		filename = "com.mivorio.dev445584.app458852_cache.dat";
        	saveCache(filename);
        	
        } else if (action.equals("com.mivorio.dev445584.app458852.AudioCache.action.LOAD_CACHE")) {
        	String filename = intent.getStringExtra("com.mivorio.dev445584.app458852.extra.FILENAME");
        	if (filename == null || filename.length() == 0)
        		filename = "com.mivorio.dev445584.app458852_cache.dat";
        	// Loads directly through loadCache rather than queueLoad, so the current map is not
        	// saved before it is replaced.
        	loadCache(filename);
        	
        } else if (action.equals("com.mivorio.dev445584.app458852.AudioCache.action.DOWNLOAD")) {
        	download(intent.getStringExtra("com.mivorio.dev445584.app458852.extra.FROM_URI"), 
        			intent.getBooleanExtra("com.mivorio.dev445584.app458852.extra.OVERWRITE", false),
        			intent.getBooleanExtra("com.mivorio.dev445584.app458852.extra.AUTOPLAY", false));
        } else if (action.equals("com.mivorio.dev445584.app458852.AudioCache.action.DELETE")) {
        	deleteCachedFile(intent.getStringExtra("com.mivorio.dev445584.app458852.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until a new start command arrives.
        return START_NOT_STICKY;
    }
	
}
