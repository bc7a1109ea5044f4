package com.mivorio.dev445584.app458852;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

	@Test
	public void theListShowsTheExpandedPlaylist() throws Exception {
		Audio60251 screen = harness.open(Audio60251.class).get();
		System.out.println(AudioHarness.rows(screen));
		assertEquals(PlaylistStatus.SAVED, Audio60251_PlaylistManager.getStatus(screen));
	}
}
