/*
 * Each harness starts an HttpServer on fixed port 8089 that serves the feed for four screens, an
 * ICY stream at /e1.mp3, a failing /e2.mp3 and the /7.html status page. It also sets up one
 * AudioService whose binder answers every bindService call for that class. Because the port is
 * fixed, close() must run before the next harness is built; tests also call it partway through to
 * take the feed away. run() then executes every started service until the queue is empty, sending
 * playback commands to that shared instance.
 */
package com.mivorio.dev445584.app458852;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Runs the audio screens as the system would: the playback service bound for real, every service
 * the app starts run, and the sample playlist's feed served on port 8089 of this machine.
 */
class AudioHarness {

	/**
	 * Episode 2 has no description, so its row's subtitle is empty in every expected list.
	 */
	static final String FEED = "<rss><channel><title>Casts</title>"
			+ "<item><title>Episode 1</title><description>First</description><enclosure url=\"http://127.0.0.1:8089/e1.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1:8089/e2.mp3\" type=\"audio/mpeg\"/></item>"
			+ "</channel></rss>";

	final Application app = RuntimeEnvironment.getApplication();
	final AudioService service;
	private final HttpServer server;

	AudioHarness() throws Exception {
		// Every media source reports a 500 ms duration, which the tests rely on for the seek bar
		// maximum and for tracks ending.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8089), 0);
		for (String screen : new String[] { "Audio60249", "Audio60251", "Audio73861", "Audio73862" })
			server.createContext("/" + screen + "/feed.xml", exchange -> {
				byte[] bytes = FEED.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			});
		// A SHOUTcast-like source: ICY headers, then 16 bytes of audio and a metadata block.
		server.createContext("/e1.mp3", exchange -> {
			byte[] meta = "StreamTitle='Morning Song';".getBytes(StandardCharsets.UTF_8);
			byte[] block = new byte[32];
			System.arraycopy(meta, 0, block, 0, meta.length);
			exchange.getResponseHeaders().set("icy-name", "Casts FM");
			exchange.getResponseHeaders().set("icy-br", "128");
			exchange.getResponseHeaders().set("icy-metaint", "16");
			// The body length is 16 audio bytes, 1 length byte and the 32-byte block: 16 + 1 + 32
			// = 49.
			exchange.sendResponseHeaders(200, 16 + 1 + block.length);
			exchange.getResponseBody().write(new byte[16]);
			// The ICY length byte counts 16-byte units, so 32 / 16 = 2 announces the whole block.
			exchange.getResponseBody().write(block.length / 16);
			exchange.getResponseBody().write(block);
			exchange.close();
		});
		server.createContext("/e2.mp3", exchange -> {
			// -1 sends no body at all, so fetching this episode fails.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.createContext("/7.html", exchange -> {
			// The screens read the figures 12, 9 and 128 and the song name from this line.
			byte[] page = "<html><body>12,1,40,100,9,128,Evening Song</body></html>".getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		service = Robolectric.setupService(AudioService.class);
		// Registers the real service's binder, so screens that bind AudioService get this same
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
	}

	void close() {
		server.stop(0);
	}

	/** Runs the services the app started, until none is left. */
	void run() throws Exception {
		runStartedServices(service);
	}

	/** Runs, as the system would, each service the app started; playback commands go to service. */
	static void runStartedServices(AudioService service) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// onHandleIntent is protected, so it is reached through reflection for each IntentService
		// worker.
		Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		// Idles first so that starts posted to the main looper are in the started list.
		shadowOf(Looper.getMainLooper()).idle();
		// Keeps polling until nothing is left, so services started by other services are run as
		// well.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			Class<?> type = Class.forName(next.getComponent().getClassName());
			// Playback intents go to the one bound instance, so state stays shared with the
			// screens; other types get a new instance.
			if (AudioService.class.isAssignableFrom(type))
				service.onStartCommand(next, 0, 1);
			else
				handle.invoke(Robolectric.buildService(type.asSubclass(Service.class), next).create().get(), next);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	<T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
		// setup takes the activity through create, start, resume and visible before run() executes
		// what it started.
		ActivityController<T> controller = Robolectric.buildActivity(screen, new Intent(app, screen)).setup();
		run();
		return controller;
	}

	/** Opens the screen as the launcher's entry does, and runs what it starts. */
	<T extends Activity> ActivityController<T> fromLauncher(int entry, Class<T> screen) throws Exception {
		Intent opened = LauncherTest.clickEntry(LauncherTest.startLauncher(), entry);
		assertEquals(screen.getName(), opened.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, opened).setup();
		run();
		return controller;
	}

	/** The titles the list shows. */
	static String rows(Activity screen) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Measures and lays out at 480 × 2000 so the recycler binds its row views; unbound rows
		// would not be read.
		list.measure(0, 0);
		list.layout(0, 0, 480, 2000);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.append(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText()).append('|')
					.append(((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText()).append('\n');
		return rows.toString();
	}
}
