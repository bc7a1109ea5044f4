/*
 * Covers Audio73861 and Audio73862, which launcher entries 2 and 3 open, with the harness feed and
 * the stream endpoints it serves. Audio73861 is checked for playback order and a live stream's
 * server status. Audio73862 is checked for saving its playlist when stopped and for the track info
 * of each row kind. AsyncTask work is run inline, so dialogs and toasts are ready as soon as the
 * call that starts them returns. The helpers come from Audio60251Test and TrackInfoTest.
 */
package com.mivorio.dev445584.app458852;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Audio7386xTest {

	private AudioHarness harness;

	@Before
	public void start() throws Exception {
		harness = new AudioHarness();
		// Makes every AsyncTask run on the calling thread, so results the screens fetch are in
		// place before the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stop() {
		harness.close();
	}

	@Test
	public void audio73861PlaysItsPlaylistExpandedThroughItsManager() throws Exception {
		Activity screen = harness.fromLauncher(2, Audio73861.class).get();
		assertEquals("Tone D|A 587 Hz tone\nTone E|A 659 Hz tone\nLive radio|The station's live stream\nEpisode 1|First\nEpisode 2|\n",
				AudioHarness.rows(screen));
		// This screen's manager exposes the status through readStatus, not getStatus as the other
		// managers do.
		assertEquals(PlaylistStatus.SAVED, Audio73861_PlaylistManager.readStatus(screen));
		Audio60251Test.click(screen, R.id.play);
		harness.run();
		assertEquals("Tone D", harness.service.getCurrentItem().title);
		Audio60251Test.click(screen, R.id.next);
		harness.run();
		assertEquals("Tone E", harness.service.getCurrentItem().title);
	}

	@Test
	public void aLiveStreamShowsItsServerStatus() throws Exception {
		Activity screen = harness.open(Audio73861.class).get();
		// Row 2 is the live radio entry; its dialog is filled from the /7.html page the harness
		// serves.
		Dialog info = TrackInfoTest.trackInfo(screen, 2);
		String separator = System.getProperty("line.separator");
		// The title field holds the entry title, two line separators, then the song name from the
		// status page.
		assertEquals("Live radio" + separator + separator + "Evening Song", TrackInfoTest.field(info, R.id.title_text));
		assertTrue(TrackInfoTest.field(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		// The listener figures 12 and 9 asserted here come from that same status page.
		assertTrue(TrackInfoTest.field(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
	}

	@Test
	public void audio73862PlaysItsExpandedPlaylistAndSavesItWhenStopped() throws Exception {
		ActivityController<Audio73862> controller = harness.fromLauncher(3, Audio73862.class);
		Activity screen = controller.get();
		String rows = "Tone F|A 698 Hz tone\nTone G|A 784 Hz tone\nLive radio|The station's live stream\nEpisode 1|First\nEpisode 2|\n";
		assertEquals(rows, AudioHarness.rows(screen));
		((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
		harness.run();
		assertEquals("Tone G", harness.service.getCurrentItem().title);
		assertTrue(harness.service.isPlaying());

		java.io.File saved = harness.app.getFileStreamPath("Audio73862_playlist.json");
		// Deleting the file first means its existence after the stop proves that stopping wrote
		// it.
		saved.delete();
		screen.onOptionsItemSelected(Audio60251Test.menu(screen).findItem(R.id.stop));
		controller.pause().stop();
		harness.run();
		assertTrue(saved.exists());
		// At the next start the stopped service is gone and the feed is down: the saved list shows.
		harness.service.setPlaylist(null);
		harness.close();
		Activity next = harness.open(Audio73862.class).get();
		assertEquals(PlaylistStatus.SAVED, Audio73862_PlaylistManager.getStatus(next));
		assertEquals(rows, AudioHarness.rows(next));
	}

	@Test
	public void audio73862ShowsTrackInfoThroughItsCallbacks() throws Exception {
		Activity screen = harness.open(Audio73862.class).get();
		Dialog live = TrackInfoTest.trackInfo(screen, 2);
		assertTrue(TrackInfoTest.field(live, R.id.title_text).endsWith("Evening Song"));
		assertTrue(TrackInfoTest.field(live, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
		live.dismiss();
		// Row 0 is a plain asset tone, so its dialog shows the title and description with no
		// stream data.
		Dialog asset = TrackInfoTest.trackInfo(screen, 0);
		assertEquals("Tone F", TrackInfoTest.field(asset, R.id.title_text));
		assertEquals("A 698 Hz tone", TrackInfoTest.field(asset, R.id.description_text));
		asset.dismiss();
		// Row 3, Episode 1, gets its song from the ICY metadata that /e1.mp3 sends.
		assertTrue(TrackInfoTest.field(TrackInfoTest.trackInfo(screen, 3), R.id.title_text).endsWith("Morning Song"));
		// Row 4, Episode 2, points at /e2.mp3, which answers 500, so the info cannot be fetched
		// and a toast reports it.
		TrackInfoTest.trackInfo(screen, 4);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
