/*
 * Tests AudioCacheService and the worker services it starts against a local HttpServer on a free
 * port. There /a.mp3 sends 10000 bytes, signals started, waits up to 5 s on resume, then sends
 * 10000 more, while /page.html answers as HTML. Tests issue cache commands through onStartCommand
 * and run the workers it queues, either with AudioHarness.runStartedServices or by hand. They then
 * check item status, files on disk and the broadcasts the shadow application has recorded. Latch
 * order matters: counting resume down first lets a download finish in one go.
 */
package com.mivorio.dev445584.app458852;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

	/**
	 * Package prefix with a trailing dot, used to build every action, broadcast and extra name.
	 */
	private static final String P = "com.mivorio.dev445584.app458852.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * started is counted down once the first 10000 bytes are sent; resume releases the second
	 * half, and the server gives up waiting after 5 s.
	 */
	private final CountDownLatch started = new CountDownLatch(1), resume = new CountDownLatch(1);
	private HttpServer server;
	private String base;

	@Before
	public void serve() throws Exception {
		// Marks external storage as mounted before any cache service is set up.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/a.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// A length of 0 makes the response chunked, so the client cannot know the size in
			// advance.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(new byte[10000]);
			exchange.getResponseBody().flush();
			started.countDown();
			try {
				resume.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			exchange.getResponseBody().write(new byte[10000]);
			exchange.close();
		});
		server.createContext("/page.html", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, 4);
			exchange.getResponseBody().write("<p/>".getBytes());
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/**
	 * Returns, in send order, the name after the cache broadcast prefix, for example SAVED for the
	 * SAVED action.
	 */
	private List<String> cacheBroadcasts() {
		List<String> names = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (intent.getAction().startsWith(P + "AudioCache.broadcast."))
				names.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
		return names;
	}

	/**
	 * Walks every broadcast so the last one with that name wins; returns null when none was sent.
	 */
	private Intent lastCacheBroadcast(String name) {
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (intent.getAction().equals(P + "AudioCache.broadcast." + name))
				found = intent;
		return found;
	}

	private void command(AudioCacheService service, String action, String uri) throws Exception {
		// Start id 1 is used for every command, and idling the main looper delivers whatever the
		// command posted.
		service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aDownloadLandsInTheCacheOnce() throws Exception {
		// Released first so the download does not wait, giving a single file of 2 × 10000 = 20000
		// bytes.
		resume.countDown();
		AudioCacheService service = Robolectric.setupService(AudioCacheService.class);
		command(service, "DOWNLOAD", base + "/a.mp3");
		// null is passed because only cache workers are queued here; playback intents would go to
		// the service argument.
		AudioHarness.runStartedServices(null);
		assertTrue(service.isCached(base + "/a.mp3"));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getStatus(base + "/a.mp3"));
		File file = new File(service.getPath(base + "/a.mp3"));
		assertEquals(20000, file.length());
		assertTrue(file.getPath().startsWith(service.getCachePath()));
		command(service, "DOWNLOAD", base + "/a.mp3");
		// A second download of a cached URI fetches nothing; the item becomes READY and
		// ALREADY_IN_CACHE is broadcast.
		assertEquals(CacheItem.Status.READY, service.getStatus(base + "/a.mp3"));
		assertTrue(cacheBroadcasts().contains("ALREADY_IN_CACHE"));

		// Runs AsyncTasks inline so that the delete has finished when the command returns.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		command(service, "DELETE", base + "/a.mp3");
		assertFalse(file.exists());
		assertFalse(service.isCached(base + "/a.mp3"));
		assertEquals(file.getPath(), lastCacheBroadcast("DELETED").getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void anHtmlAnswerIsRefusedWithItsMessage() throws Exception {
		AudioCacheService service = Robolectric.setupService(AudioCacheService.class);
		command(service, "DOWNLOAD", base + "/page.html");
		AudioHarness.runStartedServices(null);
		assertEquals(CacheItem.Status.ERROR, service.getStatus(base + "/page.html"));
		Intent error = lastCacheBroadcast("ERROR");
		assertEquals(base + "/page.html", error.getStringExtra(P + "extra.FILE"));
		assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
		// A refused answer must leave no file at the path the URI would map to.
		assertFalse(new File(service.buildPath(base + "/page.html")).exists());
	}

	@Test
	public void aRunningDownloadCanBeCancelled() throws Exception {
		AudioCacheService service = Robolectric.setupService(AudioCacheService.class);
		command(service, "DOWNLOAD", base + "/a.mp3");
		// Takes the FileDownloader intent that the DOWNLOAD command queued.
		Intent download = shadowOf(app).getNextStartedService();
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
		// onHandleIntent blocks on the server's latch, so it runs on its own thread while the test
		// cancels it.
		Thread worker = new Thread(() -> downloader.onHandleIntent(download));
		worker.start();
		assertTrue(started.await(5, TimeUnit.SECONDS));
		// The worker runs outside the harness, so the DOWNLOADING status is set by hand before
		// cancelling.
		service.setStatus(base + "/a.mp3", CacheItem.Status.DOWNLOADING);
		service.cancelDownload(base + "/a.mp3");
		// cancelDownload queues a further command for the downloader; it is handed to the running
		// instance with start id 2, as the system would deliver it.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Only after the cancel is delivered is the server released; join waits for the worker to
		// end before its result is checked.
		resume.countDown();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheItem.Status.CANCELLED, service.getStatus(base + "/a.mp3"));
		assertFalse(new File(service.getPath(base + "/a.mp3")).exists());
	}

	@Test
	public void theIndexIsSavedAndLoadedBackByANewService() throws Exception {
		AudioCacheService service = Robolectric.setupService(AudioCacheService.class);
		service.setPath("http://127.0.0.1/x.mp3", "/x");
		service.setDownloaded("http://127.0.0.1/x.mp3", true);
		service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 1);
		AudioHarness.runStartedServices(null);
		assertTrue(cacheBroadcasts().contains("SAVED"));

		AudioCacheService fresh = Robolectric.setupService(AudioCacheService.class);
		assertFalse(fresh.hasItem("http://127.0.0.1/x.mp3"));
		fresh.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE"), 0, 1);
		AudioHarness.runStartedServices(null);
		assertTrue(fresh.isCached("http://127.0.0.1/x.mp3"));
		assertEquals("/x", fresh.getPath("http://127.0.0.1/x.mp3"));
		// The index file name is the package name without its trailing dot, followed by
		// _cache.dat.
		assertEquals(P.substring(0, P.length() - 1) + "_cache.dat", lastCacheBroadcast("LOADED").getStringExtra(P + "extra.FILENAME"));
	}

	@Test
	public void aQueuedLoadWaitsForTheSaveOfTheCurrentIndex() throws Exception {
		AudioCacheService service = Robolectric.setupService(AudioCacheService.class);
		service.queueLoad("one.dat");
		Intent load = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
		// Creates one.dat so the loader started by hand has a file to read.
		app.openFileOutput("one.dat", 0).write(new byte[] { 0, 0, 0, 0 });
		shadowOf(app).clearStartedServices();
		Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();
		// With one.dat loaded, queueing another load first starts a saver for one.dat; only after
		// that save is handled does the loader for two.dat start.
		service.queueLoad("two.dat");
		Intent save = shadowOf(app).getNextStartedService();
		assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
		assertEquals("one.dat", save.getStringExtra(P + "extra.FILENAME"));
		Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("two.dat", shadowOf(app).getNextStartedService().getStringExtra(P + "extra.FILENAME"));
	}

	@Test
	public void aBoundClientIsToldOfStatusChanges() {
		AudioCacheService service = Robolectric.setupService(AudioCacheService.class);
		// Reaches the service's CacheBinding through the binder's serviceReference, as a bound
		// client would hold it.
		CacheBinding bound = (CacheBinding) ((ServiceBinder<?>) service.onBind(new Intent())).serviceReference.get();
		List<String> heard = new ArrayList<String>();
		bound.setStatusListener((uri, status) -> heard.add(uri + " " + status));
		// The listener is called at once, and the same change is broadcast as STATUS_CHANGE with
		// the status name.
		bound.setStatus("http://127.0.0.1/x.mp3", CacheItem.Status.QUEUED);
		assertEquals("[http://127.0.0.1/x.mp3 QUEUED]", heard.toString());
		assertEquals("QUEUED", lastCacheBroadcast("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));
	}

	@Test
	public void theMapSurvivesAParcelAndKeepsEmptyEntriesApart() {
		AudioCacheMap map = new AudioCacheMap();
		map.setProgressAndStatus("u", 40, CacheItem.Status.DOWNLOADING);
		map.setPath("u", "/p");
		Parcel parcel = Parcel.obtain();
		map.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
		assertEquals(CacheItem.Status.DOWNLOADING, copy.getStatus("u"));
		assertEquals(40, copy.getItem("u").progress);
		assertEquals("/p", copy.getPath("u"));
		// An unknown key gives NONE, an empty path and the shared CacheItem.empty() instance
		// rather than a new item.
		assertEquals(CacheItem.Status.NONE, copy.getStatus("v"));
		assertEquals("", copy.getPath("v"));
		assertTrue(copy.getItem("v") == CacheItem.empty());
		assertNotNull(copy.buildPath("http://h/a b.mp3"));
		// The same file name in two directories must map to different cache names, so the two
		// entries do not collide.
		assertFalse(copy.getFileName("http://h/1/a.mp3").equals(copy.getFileName("http://h/2/a.mp3")));
	}
}
