/*
 * Plays one track at a time from a Playlist held by reference. play() drops the old MediaPlayer,
 * builds a new one for the track's asset or URL, asks for audio focus and prepares it
 * asynchronously. onPrepared starts playback, onCompletion moves on automatically, and errors move
 * on until every track has failed in a row. Commands arrive as intent actions in onStartCommand or
 * as direct calls through the binder. playbackState is copied into playlist.playerState, and every
 * change is broadcast to this package. While playing, a main-thread runnable broadcasts the
 * position once a second. Subclasses hook in through the empty on* methods.
 */
package com.mivorio.dev445584.app458852;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the playlist it is given with a MediaPlayer and reports what it does by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	/**
	 * Prefix shared by action names, extras and broadcasts.
	 */
	private static final String P = "com.mivorio.dev445584.app458852.";
	private static final int NOTIFICATION_ID = 1;
	private static final String NOTIFICATION_CHANNEL = P + "playback";

	enum PlaybackState { Preparing, Playing, Paused, Stopped }

	enum Volume { NORMAL, DUCKED }

	/**
	 * What the current player can do.
	 */
	class MediaControl {
		/**
		 * A new one is made for each player in play() and dropped in releasePlayer, so controls is
		 * null while no player exists.
		 */
		enum Command { SEEK_TO }

		boolean supports(Command command) {
			AudioItem item = getCurrentItem();
			// Preparing is excluded because the player is not prepared yet. Live streams cannot
			// seek.
			return player != null && (isPlaying() || isPaused()) && item != null && !item.type.isLiveStream();
		}

		void seekTo(int ms) {
			player.seekTo(ms);
		}
	}

	/**
	 * Sets the player's volume, from 0 (silent) to 10 (full).
	 */
	class VolumeController {
		boolean adjust(int level) {
			if (player == null)
				return false;
			// The level is scaled to 0..1 on both channels, so 3 gives 0.3. Nothing clamps it, so
			// callers keep it within 0..10.
			player.setVolume(level / 10f, level / 10f);
			return true;
		}
	}

	PlaybackState playbackState = PlaybackState.Stopped;
	MediaControl controls;
	Volume volume = Volume.NORMAL;
	VolumeController volumeController;
	/** Errors in a row; reset with every hand-over of a playlist or track. */
	int errorCount;
	/**
	 * Set when a transient focus loss paused playback; the next focus gain then resumes it.
	 */
	private boolean resumePending;
	private Playlist playlist;
	private MediaPlayer player;
	private String nowPlayingText;
	/**
	 * Posts to the main looper, so position broadcasts and onTrackProgress run on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// The chain ends by itself once the state leaves Playing; notifyPlaying starts it
			// again. Each run schedules the next one 1000 ms later.
			if (isPlaying()) {
				sendBroadcast(new Intent(P + "broadcast.POSITION_CHANGED").setPackage(getPackageName())
						.putExtra(P + "extra.SEEK_POSITION", getCurrentPosition()));
				onTrackProgress(getTitle(), getCurrentPosition());
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		nowPlayingText = getString(R.string.no_track);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// PREVIOUS does nothing when the playlist refuses to step back; NEXT and SKIP are the
			// same action.
			if (getPlayAction().equals(action))
				startPlayback(intent);
			else if (getPauseAction().equals(action))
				pause(true);
			else if (getStopAction().equals(action))
				stop();
			else if (getNextAction().equals(action) || getSkipAction().equals(action))
				skip();
			else if (getPreviousAction().equals(action) && playlist != null && playlist.previous())
				play(playlist.getCurrentIndex());
			else if (getRewindAction().equals(action))
				rewind();
		}
		// The system does not restart the service after it is killed, though a null intent is
		// still handled above.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction() {
		return P + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return P + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return P + "audio.action.STOP";
	}

	public String getNextAction() {
		return P + "audio.action.NEXT";
	}

	public String getPreviousAction() {
		return P + "audio.action.PREVIOUS";
	}

	public String getSkipAction() {
		return P + "audio.action.SKIP";
	}

	public String getRewindAction() {
		return P + "audio.action.REWIND";
	}

	/** The kind of audio focus asked for. */
	int getFocusMode() {
		return AudioManager.AUDIOFOCUS_GAIN;
	}

	/** The audio stream played on. */
	int getAudioMode() {
		return AudioManager.STREAM_MUSIC;
	}

	protected void onPlaybackStarted() {
	}

	protected void onTrackChanged(String name) {
	}

	protected void onTrackProgress(String name, long position) {
	}

	protected void onPlaybackCompleted() {
	}

	protected void onPlaybackReset() {
	}

	protected void onPlaybackStopped() {
	}

	/**
	 * Plays TRACK_INDEX of the playlist; an invalid index means the current track, or the first.
	 * The paused current track resumes.
	 */
	void startPlayback(Intent intent) {
		if (playlist == null || playlist.getTrackCount() == 0)
			return;
		int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
		// A missing TRACK_INDEX gives -1, which is invalid, so the current index is used when it
		// is valid, otherwise 0.
		if (!playlist.isValidIndex(index))
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		// Asking for the paused current track resumes it instead of reloading it from the start.
		if (isPaused() && index == playlist.getCurrentIndex())
			playIfPaused(intent);
		else
			play(index);
	}

	private void play(int index) {
		// Keeps a single player alive; this also stops position updates and resets a ducked
		// volume.
		releasePlayer();
		playlist.setCurrentIndex(index);
		AudioItem item = playlist.getItem(index);
		player = new MediaPlayer();
		player.setAudioStreamType(getAudioMode());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		controls = new MediaControl();
		volumeController = new VolumeController();
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// The asset path is folder + "/" + uri, or the uri alone when there is no folder:
				// folder "songs" with uri "a.mp3" opens "songs/a.mp3".
				AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
			((AudioManager) getSystemService(Context.AUDIO_SERVICE)).requestAudioFocus(this, getAudioMode(), getFocusMode());
			// The state must leave Stopped before getTitle and the notification run, because
			// getCurrentItem returns null while Stopped.
			setPlaybackState(PlaybackState.Preparing);
			setNotificationText(getTitle());
			sendBroadcast(new Intent(P + "broadcast.TRACK_CHANGED").setPackage(getPackageName()));
			onTrackChanged(getTitle());
			// The outcome arrives later, in onPrepared or onError.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A source that cannot be opened counts toward errorCount like a player error, and
			// playback may move on to the next track.
			failed(e.toString());
		}
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		// setPlaybackState(Playing) is what calls player.start().
		setPlaybackState(PlaybackState.Playing);
		notifyPlaying();
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		onPlaybackCompleted();
		// AUTOMATIC advance; when the playlist gives no next track, playback stops.
		if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC))
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		failed("MediaPlayer error " + what + "/" + extra);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * Reports the error and goes on with the next track, until every track has failed in a row.
	 */
	private void failed(String message) {
		errorCount++;
		sendBroadcast(new Intent(P + "broadcast.ERROR").setPackage(getPackageName()).putExtra(P + "extra.ERROR_MESSAGE", message));
		// With 3 tracks that all fail, errorCount reaches 1 and 2 and the service moves on; at 3
		// it is no longer below the count, so the service stops. It also stops when there is no
		// next track.
		if (playlist != null && errorCount < playlist.getTrackCount() && playlist.next(Playlist.AdvanceType.MANUAL))
			play(playlist.getCurrentIndex());
		else
			stop();
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
			// The volume drops to 3/10, and DUCKED is recorded only when a player took the change.
			if (volumeController != null && volumeController.adjust(3))
				volume = Volume.DUCKED;
		} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			restoreVolume();
			// Resumes only after a transient loss. A user pause or a full loss leaves
			// resumePending false.
			if (resumePending)
				playIfPaused(null);
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			// A transient loss pauses with resumePending set; a full loss pauses as if the user
			// asked.
			pause(false);
		} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
			pause(true);
		}
	}

	/**
	 * Brings a ducked volume back to full.
	 */
	void restoreVolume() {
		if (volume == Volume.DUCKED && volumeController != null && volumeController.adjust(10))
			volume = Volume.NORMAL;
	}

	/**
	 * Applies the state to the player (Playing starts a prepared player, Paused pauses it) and
	 * broadcasts it.
	 */
	void setPlaybackState(PlaybackState state) {
		// Preparing and Stopped leave the player untouched; only Playing and Paused act on it.
		if (player != null && state == PlaybackState.Playing)
			player.start();
		else if (player != null && state == PlaybackState.Paused)
			player.pause();
		playbackState = state;
		// The list adapter reads this copy to label the current row.
		if (playlist != null)
			playlist.playerState = state;
		// CURRENT_ITEM is null once the state is Stopped, because getCurrentItem hides the item
		// then.
		sendBroadcast(new Intent(P + "broadcast.STATE_CHANGED").setPackage(getPackageName())
				.putExtra(P + "extra.STATE", state.name()).putExtra(P + "extra.PLAYER_TYPE", 0)
				.putExtra(P + "extra.CURRENT_ITEM", getCurrentItem()));
	}

	/**
	 * Broadcasts the text and, while a track is loaded, shows it in the service's one ongoing
	 * notification, which keeps the service in the foreground; a tap on it opens the screen that
	 * the playlist records.
	 */
	void setNotificationText(String text) {
		nowPlayingText = text;
		sendBroadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").setPackage(getPackageName())
				.putExtra(P + "extra.NOW_PLAYING_TEXT", text));
		// When nothing is current (Stopped), only the text is broadcast and no notification is
		// posted again.
		if (getCurrentItem() == null)
			return;
		// Notification channels exist from API 26 on; the channel is created again on every call.
		if (Build.VERSION.SDK_INT >= 26)
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
					NOTIFICATION_CHANNEL, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		NotificationCompat.Builder notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
				.setSmallIcon(R.drawable.control_play).setContentTitle(getString(R.string.app_name)).setContentText(text)
				.setOngoing(true);
		// playlist is non-null here, because getCurrentItem just returned an item.
		if (playlist.activityClassName != null)
			notification.setContentIntent(PendingIntent.getActivity(this, 0, new Intent().setClassName(this, playlist.activityClassName),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		// The same NOTIFICATION_ID every time, so each call replaces the one notification.
		startForeground(NOTIFICATION_ID, notification.build());
	}

	/** The current track's title. */
	String getTitle() {
		AudioItem item = getCurrentItem();
		return item == null ? getString(R.string.no_track) : item.title;
	}

	/**
	 * Starts the position reports of a track that has begun playing.
	 */
	void notifyPlaying() {
		// Removing first keeps a single updater chain even when this is called twice.
		handler.removeCallbacks(positionUpdater);
		handler.post(positionUpdater);
		onPlaybackStarted();
	}

	/**
	 * userRequested is false when losing audio focus for a while: playback then resumes when the
	 * focus comes back.
	 */
	void pause(boolean userRequested) {
		// Does nothing while Preparing or Stopped.
		if (isPlaying()) {
			setPlaybackState(PlaybackState.Paused);
			resumePending = !userRequested;
		}
	}

	void skip() {
		if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL))
			play(playlist.getCurrentIndex());
	}

	void stop() {
		releasePlayer();
		stopForeground(true);
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
		// The state becomes Stopped before the text update, so setNotificationText finds no
		// current item and does not repost the notification that stopForeground just removed.
		setPlaybackState(PlaybackState.Stopped);
		setNotificationText(getString(R.string.no_track));
		onPlaybackStopped();
		// Ends the started service; bound clients still keep the instance alive.
		stopSelf();
	}

	/** Restarts the current track from the beginning. */
	void rewind() {
		seekTo(0);
	}

	/**
	 * Plays the URL in the intent's data as a playlist of its own.
	 */
	void loadUrl(Intent intent) {
		String url = intent.getDataString();
		// Builds a one-track playlist of type FILE from the URL and puts it in place of the
		// current playlist.
		setPlaylist(new Playlist.PlaylistExpander(url, url).expand(new String[] { url }, new String[] { url },
				new String[] { "" }, new String[] { AudioItem.TrackType.FILE.name() }).getPlaylist());
		// Plays index 0 directly, skipping the paused-track check in startPlayback.
		play(0);
	}

	void pauseIfPlaying() {
		pause(true);
	}

	void playIfPaused(Intent intent) {
		// The player check covers a Paused state left over after the player was released.
		if (isPaused() && player != null) {
			resumePending = false;
			setPlaybackState(PlaybackState.Playing);
			notifyPlaying();
		}
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
			controls = null;
			volumeController = null;
			// The ducked player is gone, so the recorded volume goes back to NORMAL.
			volume = Volume.NORMAL;
			// Called only when a player actually existed.
			onPlaybackReset();
		}
	}

	PlaybackState getState() {
		return playbackState;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	/** The service plays from this very instance. */
	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	void setResumePending(boolean pending) {
		resumePending = pending;
	}

	/** In ms; -1 when unknown. */
	int getCurrentPosition() {
		// -1 while Preparing or Stopped, since the player has no usable position then.
		return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 when unknown. */
	int getDuration() {
		return player != null && (isPlaying() || isPaused()) ? player.getDuration() : -1;
	}

	boolean hasTrack() {
		return player != null && getCurrentItem() != null;
	}

	boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** Playing from the network. */
	boolean isStreaming() {
		AudioItem item = getCurrentItem();
		// Judged by the uri prefix, so "https" URLs also count; assets never do.
		return isPlaying() && item != null && !item.isAsset() && item.uri.startsWith("http");
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	AudioItem getCurrentItem() {
		// While Stopped no item is reported, even though the playlist keeps its current index.
		return playbackState == PlaybackState.Stopped || playlist == null ? null : playlist.getCurrentItem();
	}

	void seekTo(int ms) {
		// controls is null when no player exists, so this does nothing then.
		if (controls != null && controls.supports(MediaControl.Command.SEEK_TO))
			controls.seekTo(ms);
	}

	Playlist.ShuffleMode getShuffleMode() {
		// These defaults apply when no playlist has been handed over.
		return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}
}
