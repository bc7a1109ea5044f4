/*
 * Robolectric tests that drive AudioService and SoundboardService through start-command intents
 * and audio-focus callbacks, then check their state, the playlist and the broadcasts they send.
 * The shadow media player stands in for real playback, and a provider set before each test gives
 * every data source a 500 ms length and records the sources that were prepared. Each command is
 * followed by draining the main looper, so work the service posts has run before anything is
 * asserted. The static `played` list is shared by all tests and is only reliable because
 * `mediaInfo` clears it first.
 */
package com.mivorio.dev445584.app458852;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Prefix joined with "broadcast.", "extra." or an action name to build the full broadcast
	 * actions and extra keys.
	 */
	static final String P = "com.mivorio.dev445584.app458852.";
	/**
	 * Static, so it outlives a test; `mediaInfo` empties it before each one.
	 */
	static final List<String> played = new ArrayList<String>();

	/** Every data source plays for 500 ms; the sources played are recorded. */
	@Before
	public void mediaInfo() {
		played.clear();
		// Robolectric asks this provider for each data source a player is given, so
		// `played.size()` counts the sources that were set, not the number of plays. In MediaInfo
		// the first argument is the duration in ms and the second the preparation delay, so every
		// track lasts 500 ms and prepares without delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source.toString());
			return new ShadowMediaPlayer.MediaInfo(500, 0);
		});
	}

	/**
	 * Builds the four-track playlist from the folder's string arrays, as the tests see it: index 0
	 * is "Tone A", index 1 "Tone C", and index 3 is the track whose source the unplayable-track
	 * test makes fail.
	 */
	static Playlist samplePlaylist() {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		builder.id = "Audio60251/playlist_458852_445584_60251";
		return builder.addTracks(RuntimeEnvironment.getApplication(), R.array.Audio60251_track_files, R.array.Audio60251_track_titles,
				R.array.Audio60251_track_descriptions, R.array.Audio60251_track_types).build();
	}

	/**
	 * For each broadcast whose action ends in `action`, returns the named extra as text, or the
	 * action name itself when `extra` is null, so the size of the list is then the number of
	 * broadcasts. For example, `broadcasts("TRACK_CHANGED", null)` gives one "TRACK_CHANGED" per
	 * track change.
	 */
	static List<String> broadcasts(String action, String extra) {
		List<String> values = new ArrayList<String>();
		// The shadow keeps every broadcast sent since the test began, in the order sent, so
		// results add up over the whole test.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ((P + "broadcast." + action).equals(intent.getAction()))
				values.add(extra == null ? action : String.valueOf(intent.getExtras().get(P + "extra." + extra)));
		return values;
	}

	private static void command(AudioService service, String action, int index) {
		// The track index travels as an extra, and -1 is passed where the action doesn't pick a
		// track. Start id 1 is the same for every command.
		service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
		// Runs the tasks posted to the main looper, so state changes, completions and broadcasts
		// happen before the caller's asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsPausesSkipsAndStopsAPlaylist() {
		AudioService service = Robolectric.setupService(AudioService.class);
		Playlist playlist = samplePlaylist();
		service.setPlaylist(playlist);
		command(service, service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertEquals("Tone A", service.getNowPlayingText());
		command(service, service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		assertEquals(AudioService.PlaybackState.Paused, playlist.playerState);
		command(service, service.getPlayAction(), -1);
		assertTrue(service.isPlaying());
		command(service, service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Tone C", service.getCurrentItem().title);
		command(service, service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertNull(service.getCurrentItem());
		// Only the first play and the skip prepare a source, so each is preceded by Preparing.
		// Resuming after the pause goes straight to Playing, and this is also why only two sources
		// end up in `played`.
		assertEquals("[Preparing, Playing, Paused, Playing, Preparing, Playing, Stopped]", broadcasts("STATE_CHANGED", "STATE").toString());
		assertEquals(2, broadcasts("TRACK_CHANGED", null).size());
		assertEquals(2, played.size());
	}

	private AudioService playToTheEnd(Playlist.RepeatMode mode, int index) {
		AudioService service = Robolectric.setupService(AudioService.class);
		Playlist playlist = samplePlaylist();
		playlist.repeatMode = mode;
		service.setPlaylist(playlist);
		command(service, service.getPlayAction(), index);
		// 600 ms passes the 500 ms length every source was given, so the completion of the first
		// track has fired before the playlist is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return service;
	}

	@Test
	public void theEndOfATrackAdvancesByTheRepeatMode() {
		// OFF steps from 0 to 1, ONE_TRACK replays index 0, and ALL_TRACKS wraps from the last
		// index, 3, back to 0.
		assertEquals(1, playToTheEnd(Playlist.RepeatMode.OFF, 0).getPlaylist().getCurrentIndex());
		assertEquals(0, playToTheEnd(Playlist.RepeatMode.ONE_TRACK, 0).getPlaylist().getCurrentIndex());
		assertEquals(0, playToTheEnd(Playlist.RepeatMode.ALL_TRACKS, 3).getPlaylist().getCurrentIndex());
	}

	@Test
	public void anUnplayableTrackIsReportedAndSkipped() {
		// Preparing this data source now throws the IOException; per this test it is the source of
		// track 3.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8089/Audio60251/feed.xml"), new IOException("no"));
		AudioService service = Robolectric.setupService(AudioService.class);
		Playlist playlist = samplePlaylist();
		service.setPlaylist(playlist);
		// With the default repeat mode a failure on the last track leaves nothing to skip to, so
		// the service stops.
		command(service, service.getPlayAction(), 3);
		assertTrue(service.isStopped());
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// In ALL_TRACKS the same failure skips by wrapping to track 0, which plays. Each failure
		// sends one ERROR broadcast, two in all.
		command(service, service.getPlayAction(), 3);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		assertEquals(2, broadcasts("ERROR", "ERROR_MESSAGE").size());
	}

	@Test
	public void positionsAreReportedWhilePlaying() {
		AudioService service = Robolectric.setupService(AudioService.class);
		service.setPlaylist(samplePlaylist());
		command(service, service.getPlayAction(), 0);
		// 250 ms lies inside the 500 ms length, so the position is kept exactly as given.
		service.seekTo(250);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(250, service.getCurrentPosition());
		assertEquals(500, service.getDuration());
		assertTrue(broadcasts("POSITION_CHANGED", "SEEK_POSITION").size() > 0);
	}

	@Test
	public void theSoundboardPlaysItsActions() {
		SoundboardService service = Robolectric.setupService(SoundboardService.class);
		service.setPlaylist(samplePlaylist());
		// The soundboard takes its own "soundboard.action." actions instead of the service
		// getters. PLAY with index 1 starts "Tone C", and its now-playing text carries a "
		// (playing)" suffix.
		command(service, P + "soundboard.action.PLAY", 1);
		assertEquals("Tone C (playing)", service.getNowPlayingText());
		command(service, P + "soundboard.action.PAUSE_IF_PLAYING", -1);
		assertTrue(service.isPaused());
		command(service, P + "soundboard.action.PLAY_IF_PAUSED", -1);
		assertTrue(service.isPlaying());
		// Ducking and then regaining focus must leave the volume back at NORMAL.
		service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(AudioService.Volume.NORMAL, service.volume);
		// The URL action carries the address as the intent's data, not as an extra, and the
		// service plays it as the current item.
		service.onStartCommand(new Intent(P + "soundboard.action.URL", Uri.parse("http://127.0.0.1:1/a.mp3")), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://127.0.0.1:1/a.mp3", service.getCurrentItem().uri);
		command(service, P + "soundboard.action.STOP", -1);
		assertTrue(service.isStopped());
	}

	@Test
	public void losingFocusForAWhilePausesUntilItComesBack() {
		AudioService service = Robolectric.setupService(AudioService.class);
		service.setPlaylist(samplePlaylist());
		command(service, service.getPlayAction(), 0);
		// A transient loss that allows ducking only lowers the volume. A plain transient loss
		// pauses, and regaining focus resumes play at normal volume.
		service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(AudioService.Volume.DUCKED, service.volume);
		service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		service.onAudioFocusChange(android.media.AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
		assertEquals(AudioService.Volume.NORMAL, service.volume);
	}
}
