/*
 * Tests the Audio60251 screen end to end through AudioHarness. Each test opens the screen, clicks
 * views or calls its menu callbacks directly, then calls harness.run() so that the services those
 * actions started are executed. Only after that does it assert on the shared AudioService and on
 * the rows that rows() lays out. The static helpers click, menu, contextMenu and item are also
 * used by the other screen tests. A new harness is built for every test, and @After must close it,
 * because its feed server holds fixed port 8089.
 */
package com.mivorio.dev445584.app458852;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio60251Test {

	private AudioHarness harness;

	@Before
	public void start() throws Exception {
		harness = new AudioHarness();
	}

	@After
	public void stop() {
		harness.close();
	}

	/**
	 * performClick runs the view's listener at once; any service start that the listener asks for
	 * stays queued until harness.run() drains it.
	 */
	static void click(Activity screen, int id) throws Exception {
		screen.findViewById(id).performClick();
	}

	/**
	 * Each call builds a new MenuBuilder and lets the activity inflate and prepare it, so checked
	 * states read from the result reflect the modes at the moment of the call.
	 */
	static Menu menu(Activity screen) {
		Menu menu = new MenuBuilder(screen);
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Long-presses a row and gives the context menu it opens. */
	static ContextMenu contextMenu(Activity screen, int position) {
		// Lays out the recycler first; without it no row views are bound and getChildAt would
		// return null.
		AudioHarness.rows(screen);
		View row = ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// Calls the row's registered listener directly, as a long-press would, with null menu
		// info; the listener fills the builder that is returned.
		shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
		return menu;
	}

	/**
	 * Matches on group id rather than item id, returns the first item found and gives null when no
	 * item has that group.
	 */
	static MenuItem item(ContextMenu menu, int group) {
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		return null;
	}

	private String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void theScreenOpensFromTheLauncherWithItsExpandedPlaylist() throws Exception {
		// Entry 1 must open Audio60251; fromLauncher asserts this before building the activity.
		Activity screen = harness.fromLauncher(1, Audio60251.class).get();
		assertEquals("Tone A|A 440 Hz tone\nTone C|A 523 Hz tone\nLive radio|The station's live stream\nEpisode 1|First\nEpisode 2|\n", AudioHarness.rows(screen));
		assertEquals(PlaylistStatus.SAVED, Audio60251_PlaylistManager.getStatus(screen));
		assertEquals(screen.getString(R.string.Audio60251_activity_title), screen.getTitle().toString());
	}

	@Test
	public void theControlsDriveTheService() throws Exception {
		Audio60251 screen = harness.open(Audio60251.class).get();
		click(screen, R.id.play);
		harness.run();
		assertTrue(harness.service.isPlaying());
		assertEquals("Tone A", text(screen, R.id.track_title));
		// ShadowMediaPlayer reports 500 ms for every source, which shows as 0:00 and becomes the
		// seek bar maximum of 500 asserted below.
		assertEquals("0:00", text(screen, R.id.time_total));
		assertTrue(AudioHarness.rows(screen).startsWith("Tone A|Playing"));
		click(screen, R.id.next);
		harness.run();
		assertEquals("Tone C", harness.service.getCurrentItem().title);
		click(screen, R.id.prev);
		harness.run();
		assertEquals("Tone A", harness.service.getCurrentItem().title);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(500, seekBar.getMax());
		// Fires the listener with fromUser true, as a drag would; the seek only reaches the
		// service once the main looper is idled, landing at 250 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 250, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(250, harness.service.getCurrentPosition());
		click(screen, R.id.pause);
		harness.run();
		assertTrue(harness.service.isPaused());
		assertTrue(AudioHarness.rows(screen).startsWith("Tone A|Paused"));
		// The time blinks while paused.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Two samples taken 500 ms apart must see different visibilities, which proves that the
		// blink is running while paused.
		int first = screen.findViewById(R.id.time_current).getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(first != screen.findViewById(R.id.time_current).getVisibility());
		screen.onOptionsItemSelected(menu(screen).findItem(R.id.stop));
		harness.run();
		assertTrue(harness.service.isStopped());
		// Stopping resets the shown position, even though the track had been sought to 250 ms.
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	public void aPlayingTrackKeepsANotificationThatOpensItsScreen() throws Exception {
		Audio60251 screen = harness.fromLauncher(1, Audio60251.class).get();
		click(screen, R.id.play);
		harness.run();
		// isForegroundStopped being false means the service has entered the foreground with the
		// notification read below.
		assertFalse(shadowOf(harness.service).isForegroundStopped());
		Notification shown = shadowOf(harness.service).getLastForegroundNotification();
		assertEquals("Tone A", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The notification's content intent must target Audio60251, so tapping it returns to this
		// screen.
		assertEquals(Audio60251.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());
		screen.onOptionsItemSelected(menu(screen).findItem(R.id.stop));
		harness.run();
		assertTrue(shadowOf(harness.service).isForegroundStopped());
		// Stop must both leave the foreground and remove the notification, so the manager's count
		// drops from 1 to 0.
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void aRowTapPlaysThatTrack() throws Exception {
		Audio60251 screen = harness.open(Audio60251.class).get();
		// Binds the row views so that getChildAt(1), the Tone C row, exists before it is clicked.
		AudioHarness.rows(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
		harness.run();
		assertEquals("Tone C", harness.service.getCurrentItem().title);
		assertTrue(AudioHarness.rows(screen).contains("Tone C|Playing"));
	}

	@Test
	public void shuffleKeepsTheRowsAndPlaysEveryOtherTrackOnce() throws Exception {
		Audio60251 screen = harness.fromLauncher(1, Audio60251.class).get();
		String rows = AudioHarness.rows(screen);
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
		harness.run();
		click(screen, R.id.indicator_shuffle);
		// Shuffle must not reorder the rows; the only change is the tapped row's subtitle, which
		// now reads Playing.
		assertEquals(rows.replace("Tone C|A 523 Hz tone", "Tone C|Playing"), AudioHarness.rows(screen));
		// Starts from Tone C; each of the four next presses must add a title not yet heard, so all
		// five tracks play exactly once.
		java.util.Set<String> played = new java.util.HashSet<String>(java.util.List.of("Tone C"));
		for (int i = 0; i < 4; i++) {
			click(screen, R.id.next);
			harness.run();
			assertTrue(played.add(harness.service.getCurrentItem().title));
		}
		// Repeat is off: the last of the order ends the playback.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// 600 ms of looper time passes the 500 ms duration every track has, so the fifth track
		// completes and nothing follows it.
		assertTrue(harness.service.isStopped());
		// Once stopped, every row shows its description again, matching the rows from before
		// playback.
		assertEquals(rows, AudioHarness.rows(screen));
		((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(3).performClick();
		harness.run();
		// Row 3 is Episode 1; a tap after the shuffled order has ended still plays the tapped row.
		assertEquals("Episode 1", harness.service.getCurrentItem().title);
	}

	@Test
	public void shuffleAndRepeatAreRememberedAcrossScreens() throws Exception {
		Audio60251 screen = harness.open(Audio60251.class).get();
		click(screen, R.id.indicator_repeat);
		// The repeat indicator first sets repeat of the current song, as its toast shows; the menu
		// choice at the next step then replaces it with repeat all.
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		screen.onOptionsItemSelected(menu(screen).findItem(R.id.repeat_mode_all));
		Menu menu = menu(screen);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

		// A second screen must read both modes back, and the service holds them as well.
		Audio60251 next = harness.open(Audio60251.class).get();
		assertTrue(menu(next).findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.service.getShuffleMode());
		next.onOptionsItemSelected(menu(next).findItem(R.id.shuffle_mode_off));
		// Turning shuffle off is stored as SEQUENTIAL under PLAYLIST_MODE, in the preferences file
		// named after AudioActivity.
		assertEquals("SEQUENTIAL", next.getSharedPreferences("com.mivorio.dev445584.app458852.AudioActivity", 0).getString("PLAYLIST_MODE", ""));
	}

	@Test
	public void shareSendsTheTrackFromTheMenuAndTheContextMenu() throws Exception {
		Audio60251 screen = harness.open(Audio60251.class).get();
		screen.onOptionsItemSelected(menu(screen).findItem(R.id.share));
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The menu share sends the listening_to text formatted with the string shown.
		assertEquals(screen.getString(R.string.listening_to, "Mivorio"), share.getStringExtra(Intent.EXTRA_TEXT));
		// The context item of group 4 on row 4, Episode 2, shares that row's enclosure URL taken
		// from FEED.
		screen.onContextItemSelected(item(contextMenu(screen, 4), 4));
		share = shadowOf(screen).getNextStartedActivity();
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://127.0.0.1:8089/e2.mp3"));
	}

	@Test
	public void refreshExpandsThePlaylistAgainWithProgressShown() throws Exception {
		Audio60251 screen = harness.open(Audio60251.class).get();
		Menu menu = menu(screen);
		screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
		// While the expansion's service is still queued, the refresh item shows a progress action
		// view; run() finishes the expansion and clears it.
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		harness.run();
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio60251_PlaylistManager.getStatus(screen));
		screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
		// Nothing is playing after a refresh, so goto_current_track can only toast that there is
		// no current track.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theSavedPlaylistIsLoadedUntilItIsADayOld() throws Exception {
		// The first open writes the file; deleting it makes the next open expand from the feed and
		// save anew, which the exists check proves.
		harness.open(Audio60251.class);
		File saved = harness.app.getFileStreamPath("Audio60251_playlist.json");
		saved.delete();
		Audio60251 first = harness.open(Audio60251.class).get();
		assertTrue(saved.exists());
		assertEquals(5, AudioHarness.rows(first).split("\n").length);
		// Stops the feed server, so the next open can only use the saved file.
		harness.close();
		// With the feed gone, the playlist still comes from the saved file...
		Audio60251 loaded = harness.open(Audio60251.class).get();
		assertEquals(5, AudioHarness.rows(loaded).split("\n").length);
		// ...until it is stale: the expansion then fails and the list stays empty.
		saved.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
		// The file is set 25 hours back, 90,000,000 ms, which is past a day of 86,400,000 ms, so
		// it is not loaded. With no feed the status becomes ERROR_EXPANDING and the list stays
		// empty.
		Audio60251 stale = harness.open(Audio60251.class).get();
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio60251_PlaylistManager.getStatus(stale));
		assertEquals("", AudioHarness.rows(stale));
	}

	@Test
	public void aRotationKeepsTheListAndThePlayback() throws Exception {
		ActivityController<Audio60251> controller = harness.open(Audio60251.class);
		click(controller.get(), R.id.play);
		harness.run();
		// recreate destroys the activity and builds a new one; run() lets the new screen bind and
		// pick up the state of the playback still going in the service.
		controller.recreate();
		harness.run();
		assertTrue(harness.service.isPlaying());
		assertTrue(AudioHarness.rows(controller.get()).startsWith("Tone A|Playing"));
		assertEquals("Tone A", text(controller.get(), R.id.track_title));
	}

	@Test
	public void theServiceKeepsAnotherPlaylistButAdoptsTheSameOne() throws Exception {
		Playlist other = AudioServiceTest.samplePlaylist();
		other.id = "Other/playlist";
		// A playlist with a different id, set before the screen opens, must be left in the
		// service: the check is by identity with other.
		harness.service.setPlaylist(other);
		Audio60251 screen = harness.open(Audio60251.class).get();
		assertTrue(harness.service.getPlaylist() == other);

		Playlist same = AudioServiceTest.samplePlaylist();
		same.setCurrentIndex(1);
		harness.service.setPlaylist(same);
		// Sends a play command for track index 1 directly to the service, as a started intent
		// would, so Tone C is current in the same-id playlist.
		harness.service.onStartCommand(new Intent(harness.service.getPlayAction()).putExtra("com.mivorio.dev445584.app458852.extra.TRACK_INDEX", 1), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		screen.onOptionsItemSelected(menu(screen).findItem(R.id.refresh));
		harness.run();
		// After a refresh the service holds the screen's newly expanded instance rather than same,
		// yet keeps current index 1, so the Tone C row still shows Playing.
		assertFalse(harness.service.getPlaylist() == same);
		assertEquals(1, harness.service.getPlaylist().getCurrentIndex());
		assertTrue(AudioHarness.rows(screen).contains("Tone C|Playing"));
	}

	@Test
	public void returningToTheScreenReloadsBySavedStatus() throws Exception {
		ActivityController<Audio60251> controller = harness.open(Audio60251.class);
		// Taking the screen through pause and stop, then closing the feed, means the restart below
		// can only reload from the status saved as SAVED.
		controller.pause().stop();
		harness.run();
		harness.close();
		controller.restart().start().resume();
		harness.run();
		// SAVED: the saved file is loaded, with no feed needed.
		assertEquals(PlaylistStatus.SAVED, Audio60251_PlaylistManager.getStatus(controller.get()));
		assertEquals(5, AudioHarness.rows(controller.get()).split("\n").length);
	}
}
