/*
 * Tests for Playlist (building, bounded and shuffled steps, comparison) and for the per-folder
 * PlaylistManager services. These load, save, expand and cancel playlists, record a status in
 * shared preferences and send broadcasts. `run` calls onHandleIntent on the test thread, so each
 * action has finished when it returns. A local HttpServer serves the feed, and two latches let a
 * test hold the response until a cancel has been sent. A manager's current playlist is static, so
 * tests set it before an action and clear it where later tests could see it.
 */
package com.mivorio.dev445584.app458852;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Prefix of the managers' extra keys; `ACTION` is the prefix of one folder's manager actions.
	 */
	private static final String M = "com.mivorio.dev445584.app458852.PlaylistManager.extra.";
	private static final String ACTION = "com.mivorio.dev445584.app458852.Audio60251.PlaylistManager.action.";
	/**
	 * Two items: the first has a description, the second none. The channel title becomes the
	 * playlist's title.
	 */
	private static final String FEED = "<rss><channel><title>Casts</title><link>http://127.0.0.1/</link>"
			+ "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://127.0.0.1/e1.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1/e2.mp3\" type=\"audio/mpeg\"/></item>"
			+ "</channel></rss>";

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@After
	public void stopServer() {
		// Frees the fixed port for the next test, since `serveFeed` can't bind a port that is
		// still in use.
		if (server != null)
			server.stop(0);
	}

	/** Serves the sample playlist's feed where its entry points: port 8089 of this machine. */
	private final CountDownLatch requested = new CountDownLatch(1), answer = new CountDownLatch(1);

	private void serveFeed(int status, String body) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		server.createContext("/Audio60251/feed.xml", exchange -> {
			requested.countDown();
			try {
				answer.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// Sends the given status with the exact body length, then the body; a 404 with a body
			// is still a failed read.
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
	}

	private Audio60251_PlaylistManager run(String action, Intent extras) {
		Audio60251_PlaylistManager manager = Robolectric.setupService(Audio60251_PlaylistManager.class);
		manager.onHandleIntent(extras.setAction(ACTION + action));
		return manager;
	}

	/**
	 * Gives the part of the last broadcast's action after its final dot, for example
	 * "PLAYLIST_LOADED".
	 */
	private String lastBroadcast() {
		java.util.List<Intent> sent = org.robolectric.Shadows.shadowOf(app).getBroadcastIntents();
		String action = sent.get(sent.size() - 1).getAction();
		return action.substring(action.lastIndexOf('.') + 1);
	}

	/**
	 * 86400000 ms is one day. The age limit is compared with the saved file's modification time.
	 */
	private Intent load(long maxAge) {
		return new Intent().putExtra(M + "FILENAME", "Audio60251_playlist.json").putExtra(M + "MAX_AGE_MILLISECS", maxAge);
	}

	@Test
	public void aPlaylistIsBuiltFromTheStringArrays() {
		Playlist playlist = AudioServiceTest.samplePlaylist();
		assertEquals(4, playlist.getTrackCount());
		assertEquals("Audio60251", playlist.folder);
		assertTrue(playlist.getItem(0).isAsset());
		assertEquals("Tone C", playlist.getItem(1).title);
		assertTrue(Playlist.isExpandable(app, R.array.Audio60251_track_types, R.array.Audio60251_track_files));
	}

	@Test
	public void aSavedPlaylistLoadsBackFreshThenStale() {
		// Nothing has been saved yet, so the load reports NOT_FOUND and sends PLAYLIST_NOT_LOADED.
		run("LOAD", load(86400000L));
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
		assertEquals(PlaylistStatus.NOT_FOUND, Audio60251_PlaylistManager.getStatus(app));

		Playlist saved = AudioServiceTest.samplePlaylist();
		saved.setCurrentIndex(1);
		// SAVE writes the static current playlist, including its current index of 1.
		Audio60251_PlaylistManager.setCurrentPlaylist(saved);
		run("SAVE", new Intent().putExtra(M + "FILENAME", "Audio60251_playlist.json"));
		assertEquals(PlaylistStatus.SAVED, Audio60251_PlaylistManager.getStatus(app));

		// Cleared so that the next load has to read the file back.
		Audio60251_PlaylistManager.setCurrentPlaylist(null);
		run("LOAD", load(86400000L));
		assertEquals("PLAYLIST_LOADED", lastBroadcast());
		assertEquals(PlaylistStatus.FRESH, Audio60251_PlaylistManager.getStatus(app));
		Playlist loaded = Audio60251_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isSamePlaylist(saved) && loaded.hasSameOrder(saved));
		assertEquals("Audio60251", loaded.folder);
		assertEquals(1, loaded.getCurrentIndex());

		File file = app.getFileStreamPath("Audio60251_playlist.json");
		// Setting the file 25 hours into the past makes it older than the one-day limit, so it is
		// STALE and not loaded.
		file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
		run("LOAD", load(86400000L));
		assertEquals(PlaylistStatus.STALE, Audio60251_PlaylistManager.getStatus(app));
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
		// A maximum age of 0 turns the check off.
		run("LOAD", load(0));
		assertEquals(PlaylistStatus.FRESH, Audio60251_PlaylistManager.getStatus(app));
	}

	@Test
	public void aFileThatIsNoPlaylistFailsTheLoad() throws Exception {
		// "{}" is valid JSON but not a playlist, so the load fails with ERROR_LOADING.
		java.nio.file.Files.write(app.getFileStreamPath("Audio60251_playlist.json").toPath(), "{}".getBytes());
		run("LOAD", load(86400000L));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio60251_PlaylistManager.getStatus(app));
		assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
		// Another folder's manager, given the same file name, fails the same way and keeps its own
		// status.
		Robolectric.setupService(Audio60249_PlaylistManager.class)
				.onHandleIntent(load(86400000L).setAction("com.mivorio.dev445584.app458852.Audio60249.PlaylistManager.action.LOAD"));
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio60249_PlaylistManager.getStatus(app));
	}

	/**
	 * Seeds a playlist with only an id and no tracks, then names the string arrays to expand from
	 * and asks for a save afterwards.
	 */
	private Intent expand() {
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(app);
		seed.id = "Audio60251/playlist_458852_445584_60251";
		Audio60251_PlaylistManager.setCurrentPlaylist(seed.build());
		return new Intent().putExtra(M + "FILES_RES_ID", R.array.Audio60251_track_files)
				.putExtra(M + "TITLES_RES_ID", R.array.Audio60251_track_titles)
				.putExtra(M + "DESCRIPTIONS_RES_ID", R.array.Audio60251_track_descriptions)
				.putExtra(M + "TRACK_TYPES_RES_ID", R.array.Audio60251_track_types)
				.putExtra(M + "FILENAME", "Audio60251_playlist.json").putExtra(M + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void expandingFetchesTheFeedAndSavesTheResult() throws Exception {
		serveFeed(200, FEED);
		// Released before the request, so the handler answers at once.
		answer.countDown();
		run("EXPAND", expand());
		assertEquals(PlaylistStatus.SAVED, Audio60251_PlaylistManager.getStatus(app));
		Playlist expanded = Audio60251_PlaylistManager.getCurrentPlaylist();
		// The feed entry's place is taken by its two episodes at indexes 3 and 4, giving five
		// tracks, and the episodes can be downloaded.
		assertEquals(5, expanded.getTrackCount());
		assertEquals("Episode 1", expanded.getItem(3).title);
		assertEquals("http://127.0.0.1/e2.mp3", expanded.getUri(4));
		assertTrue(expanded.getItem(4).isDownloadable());
		assertEquals("Casts", expanded.title);
		assertEquals("Audio60251", expanded.folder);
		assertTrue(app.getFileStreamPath("Audio60251_playlist.json").exists());
	}

	@Test
	public void aFeedThatCantBeReadOrACancelFailsTheExpansion() throws Exception {
		serveFeed(404, "gone");
		answer.countDown();
		run("EXPAND", expand());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio60251_PlaylistManager.getStatus(app));
	}

	@Test
	public void aCancelStopsARunningExpansion() throws Exception {
		// `answer` is held back here, so the fetch stays blocked until the cancel has been sent.
		serveFeed(200, FEED);
		Audio60251_PlaylistManager manager = Robolectric.setupService(Audio60251_PlaylistManager.class);
		Intent intent = expand().setAction(ACTION + "EXPAND");
		// The expansion runs on its own thread because it blocks on the held response, while this
		// thread sends CANCEL.
		Thread worker = new Thread(() -> manager.onHandleIntent(intent));
		worker.start();
		// Waits until the request has reached the server, so the cancel arrives during a running
		// expansion.
		requested.await(5, TimeUnit.SECONDS);
		manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);
		// Lets the response go only after the cancel, so the expansion ends as CANCELLED_EXPANDING
		// and its last broadcast is ERROR.
		answer.countDown();
		worker.join();
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio60251_PlaylistManager.getStatus(app));
		assertEquals("ERROR", lastBroadcast());

		// A cancel that comes before an expansion starts is reported once, as a cancel.
		String audio73862 = "com.mivorio.dev445584.app458852.Audio73862.PlaylistManager.action.";
		Audio73862_PlaylistManager early = Robolectric.setupService(Audio73862_PlaylistManager.class);
		early.onStartCommand(new Intent(audio73862 + "CANCEL"), 0, 1);
		Audio73862_PlaylistManager.setCurrentPlaylist(AudioServiceTest.samplePlaylist());
		int sent = org.robolectric.Shadows.shadowOf(app).getBroadcastIntents().size();
		// The expansion reads the cancel that was sent before it began and sends exactly one
		// broadcast.
		early.onHandleIntent(new Intent(audio73862 + "EXPAND"));
		// Clears the static playlist, so later tests don't find it.
		Audio73862_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio73862_PlaylistManager.getStatus(app));
		assertEquals(sent + 1, org.robolectric.Shadows.shadowOf(app).getBroadcastIntents().size());
	}

	@Test
	public void theStatusPredicatesReadTheStoredStatus() {
		// The status is read from the string stored under "STATUS". EXPANDING makes all three
		// predicates true, while SAVED makes both combined predicates false.
		app.getSharedPreferences("com.mivorio.dev445584.app458852.Audio60251.PlaylistManager", 0).edit()
				.putString("STATUS", "EXPANDING").commit();
		assertTrue(Audio60251_PlaylistManager.isLoadingOrExpanding(app));
		assertTrue(Audio60251_PlaylistManager.isSavingOrExpanding(app));
		assertTrue(Audio60251_PlaylistManager.isExpanding(app));
		app.getSharedPreferences("com.mivorio.dev445584.app458852.Audio60251.PlaylistManager", 0).edit()
				.putString("STATUS", "SAVED").commit();
		assertFalse(Audio60251_PlaylistManager.isLoadingOrExpanding(app) || Audio60251_PlaylistManager.isSavingOrExpanding(app));
	}

	@Test
	public void stepsStayInBoundsByTheRepeatMode() {
		Playlist playlist = AudioServiceTest.samplePlaylist();
		// Indexes outside 0..3 give null, and -1 is never the current index.
		assertNull(playlist.getItem(-1));
		assertNull(playlist.getItem(4));
		assertFalse(playlist.isCurrentIndex(-1));
		playlist.setCurrentIndex(0);
		// With repeat off, there is no step back from 0 and no manual step forward from 3.
		// ALL_TRACKS wraps 3 to 0 and back, and ONE_TRACK's automatic step stays on 3.
		assertFalse(playlist.previous());
		playlist.setCurrentIndex(3);
		assertFalse(playlist.next(Playlist.AdvanceType.MANUAL));
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(3, playlist.getCurrentIndex());
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
		assertEquals(3, playlist.getCurrentIndex());
		assertFalse(AudioItem.areSameTrack(null, playlist.getCurrentItem()) || playlist.isSamePlaylist(null));
		assertEquals(-1, playlist.indexOfItem(AudioItem.empty()));
	}

	@Test
	public void shuffledStepsFollowAnOrderOfPlayDrawnFromTheCurrentTrack() {
		Playlist playlist = AudioServiceTest.samplePlaylist();
		playlist.setCurrentIndex(3);
		// In SHUFFLE mode with no order drawn yet, the first step draws one.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		java.util.List<Integer> order = new java.util.ArrayList<Integer>();
		// Four steps from track 3 visit all four tracks once and end back on 3. A previous step
		// then returns to the third track visited.
		for (int i = 0; i < 4; i++) {
			assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
			order.add(playlist.getCurrentIndex());
		}
		assertEquals(3, (int) order.get(3));
		assertEquals(4, new java.util.HashSet<Integer>(order).size());
		assertTrue(playlist.previous());
		assertEquals(order.get(2), Integer.valueOf(playlist.getCurrentIndex()));
		// Shuffling changes only the order of play: the item at index 1 is still "Tone C", yet the
		// order no longer matches a fresh playlist.
		assertEquals("Tone C", playlist.getItem(1).title);
		assertTrue(playlist.hasSameOrder(playlist));
		assertFalse(playlist.hasSameOrder(AudioServiceTest.samplePlaylist()));
		// Back in SEQUENTIAL mode the list's own order plays again.
		playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		// After SEQUENTIAL is set, 1 steps to 2 and the order matches a fresh playlist again.
		playlist.setCurrentIndex(1);
		assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.hasSameOrder(AudioServiceTest.samplePlaylist()));
	}
}
