/*
 * Checks that the Audio60249 screen, reached from launcher entry 0, expands its playlist from the
 * feed, saves it to Audio60249_playlist.json and plays its first row. It then stops the feed
 * server and shows that the screen can still load the saved playlist when opened again.
 */
package com.mivorio.dev445584.app458852;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio60249Test {

	private AudioHarness harness;

	@Before
	public void start() throws Exception {
		harness = new AudioHarness();
	}

	@After
	public void stop() {
		harness.close();
	}

	@Test
	public void itOpensFromTheLauncherAndPlaysThePlaylistItsManagerKeeps() throws Exception {
		Activity screen = harness.fromLauncher(0, Audio60249.class).get();
		assertEquals(PlaylistStatus.SAVED, Audio60249_PlaylistManager.getStatus(screen));
		assertTrue(harness.app.getFileStreamPath("Audio60249_playlist.json").exists());
		assertEquals("Tone A5|An 880 Hz tone\nTone B5|A 988 Hz tone\nLive radio|The station's live stream\nEpisode 1|First\nEpisode 2|\n", AudioHarness.rows(screen));
		Audio60251Test.click(screen, R.id.play);
		// Clicking play only asks for a service start, so the track is current only once run() has
		// delivered that intent.
		harness.run();
		assertEquals("Tone A5", harness.service.getCurrentItem().title);

		// Opened again, the screen loads the saved playlist through the manager.
		harness.close();
		// harness.close() stopped the server on port 8089, so these five rows can come only from
		// the saved file, not from the feed.
		Activity again = harness.open(Audio60249.class).get();
		assertEquals(5, AudioHarness.rows(again).split("\n").length);
	}
}
