/*
 * Robolectric tests for the track-info dialog that context-menu entry 6 opens on the Audio60251
 * screen. They cover tags for a packaged asset, the stream title and server status for stream
 * rows, a toast when the source fails, cancelling the wait, bringing the dialog back after
 * recreation, and parsing the server's status line. Setup runs AsyncTask work inline on the
 * calling thread and registers tags for the asset with the metadata retriever shadow. Tests that
 * need the lookup to stay pending swap in an executor that drops the task.
 */
package com.mivorio.dev445584.app458852;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private AudioHarness harness;

	@Before
	public void start() throws Exception {
		harness = new AudioHarness();
		// Runs each background task at once on the calling thread, so a lookup completes inside
		// the menu selection.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The asset's tags, keyed by where the asset starts in the package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// Every descriptor becomes "asset@" plus its offset, so reading the offset here yields the
		// key the screen's own descriptor maps to; with offset 512 the key would be "asset@512".
		android.content.res.AssetFileDescriptor asset = harness.app.getAssets().openFd("Audio60251/tone1.wav");
		long offset = asset.getStartOffset();
		asset.close();
		// The title and description asserted below are not among these tags.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Oscillators");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sines");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
	}

	@After
	public void stop() {
		harness.close();
	}

	/** Chooses "track info" in the row's context menu and lets the lookup finish. */
	static Dialog trackInfo(Activity screen, int row) throws Exception {
		screen.onContextItemSelected(Audio60251Test.item(Audio60251Test.contextMenu(screen, row), 6));
		// Up to 20 rounds of idling with 10 ms sleeps, about 200 ms in all, give work posted from
		// another thread time to reach the main looper before the latest dialog is read.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// When the task was dropped, this is the dialog still waiting rather than the info dialog.
		return ShadowDialog.getLatestDialog();
	}

	static String field(Dialog dialog, int id) {
		TextView text = (TextView) dialog.findViewById(id);
		// A hidden field reads as "", so an absent value and an empty one look the same.
		return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
	}

	@Test
	public void anAssetShowsItsTags() throws Exception {
		Activity screen = harness.open(Audio60251.class).get();
		Dialog info = trackInfo(screen, 0);
		assertTrue(info.isShowing());
		assertEquals("Tone A", field(info, R.id.title_text));
		assertEquals("The Oscillators", field(info, R.id.artist_text));
		assertEquals("Sines", field(info, R.id.album_text));
		assertEquals("2024", field(info, R.id.year_text));
		assertEquals("A 440 Hz tone", field(info, R.id.description_text));
	}

	@Test
	public void aRemoteSourceAndALiveStreamShowTheirStreamTitleAndStatus() throws Exception {
		Activity screen = harness.open(Audio60251.class).get();
		// The live stream's row looks up the server's status page.
		Dialog live = trackInfo(screen, 2);
		String separator = System.getProperty("line.separator");
		// The title is the row's name, then two platform line separators, then the stream's
		// current song.
		assertEquals("Live radio" + separator + separator + "Evening Song", field(live, R.id.title_text));
		// 12 and 9 fill the two arguments of the current-listeners string.
		assertTrue(field(live, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
		live.dismiss();
		Dialog info = trackInfo(screen, 3);
		assertEquals("Episode 1" + separator + separator + "Morning Song", field(info, R.id.title_text));
		assertEquals("Casts FM (128 kbps)", field(info, R.id.shoutcast_text));
		assertEquals("", field(info, R.id.artist_text));
	}

	@Test
	public void aSourceThatFailsShowsTheToast() throws Exception {
		Activity screen = harness.open(Audio60251.class).get();
		trackInfo(screen, 4);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cancellingTheWaitCancelsTheLookup() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		Audio60251 screen = harness.open(Audio60251.class).get();
		// The task never runs, so trackInfo returns the waiting dialog while the screen still
		// holds infoTask.
		Dialog waiting = trackInfo(screen, 3);
		TrackInfoTask task = screen.infoTask;
		waiting.cancel();
		// Dialog.cancel delivers its cancel callback through the main looper, hence the idle
		// before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		assertNull(screen.infoTask);
		assertFalse(waiting.isShowing());
	}

	/**
	 * Recreates the screen as a rotation does and brings back its open dialog as the system's
	 * restoreManagedDialogs would (Robolectric keeps no managed dialogs across a recreation).
	 */
	private static Dialog rotate(ActivityController<Audio60251> controller, int dialog) {
		controller.recreate();
		controller.get().showDialog(dialog);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void theOpenDialogSurvivesARotation() throws Exception {
		ActivityController<Audio60251> controller = harness.open(Audio60251.class);
		trackInfo(controller.get(), 0);
		// Dialog 2 shows the finished info again on the new screen.
		Dialog restored = rotate(controller, 2);
		assertTrue(restored.isShowing());
		assertEquals("The Oscillators", field(restored, R.id.artist_text));
		assertEquals("Tone A", field(restored, R.id.title_text));
	}

	@Test
	public void aLookupRestoredBeforeThePlaylistDoesNotCrash() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		ActivityController<Audio60251> controller = harness.open(Audio60251.class);
		trackInfo(controller.get(), 0);
		// Dialog 3 is shown on the recreated screen while the dropped lookup never ran; the test
		// expects the can't-open toast naming tone1.wav instead of a crash.
		rotate(controller, 3);
		assertEquals(controller.get().getString(R.string.error_cant_open_file, "tone1.wav"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theStatusPageLineIsParsed() {
		// After the body tag the fields are current listeners, status, peak, max, unique, bitrate,
		// and then the title, which takes the rest, commas included.
		TrackDetails details = TrackLookup.parse("<html><head></head><body>12,1,40,100,9,128,Song, with commas</body></html>");
		assertEquals(12, details.currentListeners);
		assertEquals(1, details.streamStatus);
		assertEquals(40, details.peakListeners);
		assertEquals(100, details.maxListeners);
		assertEquals(9, details.uniqueListeners);
		assertEquals(128, details.bitrate);
		assertEquals("Song, with commas", details.getSongTitle());
		// Null for a body without commas, for a field that is not a number, or for too few fields.
		assertNull(TrackLookup.parse("<html><body>Not a status line</body></html>"));
		assertNull(TrackLookup.parse("12,1,x,100,9,128,Song"));
		assertNull(TrackLookup.parse("12,1,40"));
	}
}
