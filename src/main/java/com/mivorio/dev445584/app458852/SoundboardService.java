/*
 * Specialises AudioService for the soundboard by supplying its own action strings and sending each
 * incoming start intent to the matching base playback operation in onStartCommand. When the
 * MediaPlayer finishes preparing, onPrepared marks the state as Playing, puts the title with a
 * localized playing label into the notification and calls notifyPlaying. Starting playback while a
 * clip is already playing first rewinds it to zero if the controls can seek. The per-track
 * callbacks are left empty.
 */
package com.mivorio.dev445584.app458852;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev445584.app458852.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev445584.app458852.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev445584.app458852.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev445584.app458852.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev445584.app458852.soundboard.action.REWIND";
    }

    @Override
    protected final void onPlaybackStarted() {

    }

    @Override
    protected final void onTrackChanged(String name) {

    }

    @Override
    protected final void onTrackProgress(String name, long position) {

    }

    @Override
    protected final void onPlaybackCompleted() {

    }

    @Override
    protected final void onPlaybackReset() {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new ServiceBinder around this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        setPlaybackState(PlaybackState.Playing);
        // For a title such as Bell, this gives Bell followed by the localized playing label in
        // parentheses.
        setNotificationText(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyPlaying();
    }

    @Override
    final int getFocusMode() {
        return 1;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an action that matches none of the branches, does nothing beyond
        // returning.
        if (intent != null) {
            String action = intent.getAction();
            // Each comparison calls equals on the known constant, so a null action simply matches
            // no branch instead of throwing.
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev445584.app458852.soundboard.action.URL".equals(action)) {
                loadUrl(intent);
            } else if ("com.mivorio.dev445584.app458852.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev445584.app458852.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed unless
        // intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    final int getAudioMode() {
        return 2;
    }

    @Override
    final void startPlayback(Intent intent) {
        // Replaying a clip that is already playing rewinds it to 0 ms first, but only when
        // controls exist and report SEEK_TO support; otherwise the base call handles the request
        // unchanged.
        if (playbackState == PlaybackState.Playing && controls != null && controls.supports(MediaControl.Command.SEEK_TO)) {
            controls.seekTo(0);
        }
        super.startPlayback(intent);
    }

    @Override
    final void restoreVolume() {
        // The volume state changes only when it is DUCKED and the controller reports that the
        // adjustment succeeded.
        if (volume == Volume.DUCKED && volumeController != null && volumeController.adjust(10)) {
            volume = Volume.NORMAL;
        }
    }
}
