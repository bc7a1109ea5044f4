package com.mivorio.dev445584.app458852;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Audio7386xTest {

	private AudioHarness harness;

	@Before
	public void start() throws Exception {
		harness = new AudioHarness();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stop() {
		harness.close();
	}

	private Activity fromLauncher(int entry, Class<?> screen) throws Exception {
		Intent opened = LauncherTest.clickEntry(LauncherTest.startLauncher(), entry);
		assertEquals(screen.getName(), opened.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class), opened).setup().get();
		harness.run();
		return activity;
	}

	@Test
	public void audio73861PlaysItsPlaylistExpandedThroughItsManager() throws Exception {
		Activity screen = fromLauncher(2, Audio73861.class);
		assertEquals("Tone D|A 587 Hz tone\nTone E|A 659 Hz tone\nLive radio|The station's live stream\nEpisode 1|First\nEpisode 2|\n",
				AudioHarness.rows(screen));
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
		Dialog info = TrackInfoTest.trackInfo(screen, 2);
		String separator = System.getProperty("line.separator");
		assertEquals("Live radio" + separator + separator + "Evening Song", TrackInfoTest.field(info, R.id.title_text));
		assertTrue(TrackInfoTest.field(info, R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
		assertTrue(TrackInfoTest.field(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
	}

	@Test
	public void audio73862PlaysItsPlaylist() throws Exception {
		Activity screen = fromLauncher(3, Audio73862.class);
		assertEquals("Tone F|A 698 Hz tone\nTone G|A 784 Hz tone\nLive radio|The station's live stream\n", AudioHarness.rows(screen));
		AudioHarness.rows(screen);
		((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
		harness.run();
		assertEquals("Tone G", harness.service.getCurrentItem().title);
		assertTrue(harness.service.isPlaying());
	}

	@Test
	public void audio73862ShowsTrackInfoThroughItsCallbacks() throws Exception {
		Activity screen = harness.open(Audio73862.class).get();
		Dialog live = TrackInfoTest.trackInfo(screen, 2);
		assertTrue(TrackInfoTest.field(live, R.id.title_text).endsWith("Evening Song"));
		assertTrue(TrackInfoTest.field(live, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, 128)));
		live.dismiss();
		Dialog asset = TrackInfoTest.trackInfo(screen, 0);
		assertEquals("Tone F", TrackInfoTest.field(asset, R.id.title_text));
		assertEquals("A 698 Hz tone", TrackInfoTest.field(asset, R.id.description_text));
	}
}
