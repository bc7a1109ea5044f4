/*
 * Robolectric tests for the HTML screens. Each screen loads index.html from an asset folder named
 * after its class into a NestedScrollWebView. The tests cover which links its WebViewClient keeps
 * in the view and which become activity intents, progress on the refresh item, stepping back
 * through history, downloads, a starting page given by extra and limited to the folder, and
 * keeping the page across a rotation. The launcher's store entry is also tested. `follow` calls
 * the client's shouldOverrideUrlLoading directly and returns the next activity the application
 * started, or null if none.
 */
package com.mivorio.dev445584.app458852;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HtmlScreensTest {

	/**
	 * Base URL under which files from the app's assets load.
	 */
	private static final String ASSETS = "file:///android_asset/";

	static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.webView1);
	}

	/**
	 * Starts the screen with or without the navigation-page extra and takes it through setup
	 * (create, start, resume).
	 */
	private static <T extends Activity> T open(Class<T> screen, String page) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		if (page != null)
			intent.putExtra("com.mivorio.dev445584.app458852.NAVIGATION_PAGE", page);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static Intent follow(Activity screen, String url) {
		WebView view = webView(screen);
		// Every link must be handled by the client, whether it loads in the view or starts an
		// activity.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
		// Takes the most recent start request from the shadow, so each call sees only the intent
		// its own link caused.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void eachScreenOpensFromTheLauncherWithItsFirstPage() throws Exception {
		Class<?>[] screens = { Html62244.class, Html62247.class, Html62248.class };
		for (int i = 0; i < screens.length; i++) {
			// Launcher entries 4, 5 and 6 open the three screens in the order of the array.
			Intent opened = LauncherTest.clickEntry(LauncherTest.startLauncher(), i + 4);
			assertEquals(screens[i].getName(), opened.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), opened).setup().get();
			assertTrue(webView(screen) instanceof NestedScrollWebView);
			assertEquals(ASSETS + screens[i].getSimpleName() + "/index.html", shadowOf(webView(screen)).getLastLoadedUrl());
		}
	}

	@Test
	public void linksStayInTheViewOrLeaveForTheirApp() {
		Html62247 screen = open(Html62247.class, null);
		// A link inside the folder starts no activity and loads in the view.
		assertNull(follow(screen, ASSETS + "Html62247/page2.html"));
		assertEquals(ASSETS + "Html62247/page2.html", shadowOf(webView(screen)).getLastLoadedUrl());
		// about:blank reloads the last page instead.
		webView(screen).loadUrl("about:blank");
		assertNull(follow(screen, "about:blank"));
		assertEquals(ASSETS + "Html62247/page2.html", shadowOf(webView(screen)).getLastLoadedUrl());
		Intent dial = follow(screen, "tel:5550100");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		Intent mail = follow(screen, "mailto:help@example.com");
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("vnd.youtube:abc", follow(screen, "vnd.youtube:abc").getDataString());
		// A Play store web link goes to the store app.
		assertEquals("market://details?id=x", follow(screen, "https://play.google.com/store/apps/details?id=x").getDataString());
	}

	@Test
	public void aDialLinkWithNoDialerShowsAToast() {
		Html62244 screen = open(Html62244.class, null);
		// From here a start that no activity can handle throws, as it would on a device without a
		// dialer. The screen then shows the toast instead of starting anything.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertNull(follow(screen, "tel:5550100"));
		assertEquals(screen.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshReloadsAndShowsProgressWhileLoading() {
		Html62248 screen = open(Html62248.class, null);
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		WebViewClient client = shadowOf(webView(screen)).getWebViewClient();
		// Calling the client directly: a page start puts a progress view on the refresh item, and
		// the finish removes it again.
		client.onPageStarted(webView(screen), ASSETS + "Html62248/index.html", null);
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		client.onPageFinished(webView(screen), ASSETS + "Html62248/index.html");
		assertNull(menu.findItem(R.id.refresh).getActionView());
		screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
		assertEquals(1, shadowOf(webView(screen)).getReloadInvocations());
	}

	@Test
	public void backStepsThroughThePagesThenLeaves() {
		Html62244 screen = open(Html62244.class, null);
		// Two history entries let the first back press go back a page instead of leaving.
		shadowOf(webView(screen)).pushEntryToHistory(ASSETS + "Html62244/index.html");
		shadowOf(webView(screen)).pushEntryToHistory(ASSETS + "Html62244/page2.html");
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ASSETS + "Html62244/index.html", webView(screen).getOriginalUrl());
		assertFalse(screen.isFinishing());
		// With only one page left, a full back press (down and up) finishes the screen.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aDownloadGoesToAViewer() {
		Html62247 screen = open(Html62247.class, null);
		// The arguments are the URL, user agent, content disposition, MIME type and content
		// length. The viewer intent must keep the URL as its data and the MIME type as its type.
		shadowOf(webView(screen)).getDownloadListener().onDownloadStart("http://127.0.0.1/a.mp3", "ua", "", "audio/mpeg", 10);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Uri.parse("http://127.0.0.1/a.mp3"), view.getData());
		assertEquals("audio/mpeg", view.getType());
	}

	@Test
	public void theNavigationPageOpensOnlyInsideTheFolder() {
		assertEquals(ASSETS + "Html62244/page2.html", shadowOf(webView(open(Html62244.class, "/page2.html"))).getLastLoadedUrl());
		assertEquals(ASSETS + "Html62248/page2.html", shadowOf(webView(open(Html62248.class, "/page2.html"))).getLastLoadedUrl());
		// A sibling folder that shares the name as a prefix, a name with no folder part, and a
		// climb into another screen's folder all fall back to this screen's index.html.
		for (String outside : new String[] { "/../Html62248x/a.html", ".html", "/../Html62244/index.html" })
			assertEquals(ASSETS + "Html62248/index.html", shadowOf(webView(open(Html62248.class, outside))).getLastLoadedUrl());
	}

	@Test
	public void thePageSurvivesARotation() {
		ActivityController<Html62247> controller = Robolectric.buildActivity(Html62247.class).setup();
		shadowOf(webView(controller.get())).pushEntryToHistory(ASSETS + "Html62247/page2.html");
		// After recreating the activity, the history entry pushed before must be the page shown,
		// so the page was saved and restored.
		controller.recreate();
		assertEquals(ASSETS + "Html62247/page2.html", webView(controller.get()).getOriginalUrl());
	}

	@Test
	public void theStoreLinkOpensTheStoreOrFallsBackToTheWeb() throws Exception {
		Activity launcher = LauncherTest.startLauncher();
		// Entry 7 first asks for the store app by its market URI.
		Intent store = LauncherTest.clickEntry(launcher, 7);
		assertEquals("market://details?id=com.mivorio.dev445584.app458852", store.getDataString());
		// Now starts must resolve, and only the web address is registered, so a second click on
		// the same launcher falls back to it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.mivorio.dev445584.app458852"));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, new android.content.pm.ResolveInfo());
		assertEquals(web.getData(), LauncherTest.clickEntry(launcher, 7).getData());
	}
}
