/*
 * Starts the app the way the system does: it resolves the package's MAIN/LAUNCHER activity, builds
 * it with that intent and takes it through setup. Other test classes reuse `startLauncher` and
 * `clickEntry`, which clicks a list position and returns the intent it started. `printScreen`
 * walks the view tree depth-first and writes out the visible text.
 */
package com.mivorio.dev445584.app458852;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app as the system does: the application, then the launcher named in the manifest.
 * Run alone (see README) it prints what the launcher's screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	static Activity startLauncher() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// The manifest must declare exactly one launcher activity.
		assertEquals(1, found.size());
		main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
		// The class is loaded from the resolved component name, so the test never names the
		// launcher class itself.
		return Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
	}

	/** Clicks the launcher's entry and gives the intent it started. */
	static Intent clickEntry(Activity launcher, int position) {
		// Expects the launcher's list to be the first child of its content view.
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		// There is no row view, and the id passed equals the position.
		list.performItemClick(null, position, position);
		return org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Only a TextView's own visibility is checked, not its parents'. Children are visited in
	 * order, depth-first.
	 */
	static void printScreen(View view, StringBuilder out) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printScreen(((ViewGroup) view).getChildAt(i), out);
	}

	@Test
	public void startsAsTheSystemDoes() throws Exception {
		Activity launcher = startLauncher();
		assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
		StringBuilder screen = new StringBuilder();
		printScreen(launcher.getWindow().getDecorView(), screen);
		System.out.println("=== " + launcher.getClass().getSimpleName() + " ===\n" + screen);
		assertTrue(screen.toString().contains(launcher.getString(R.string.app_name)));
	}

	@Test
	public void aScreenGoesUpToTheLauncher() throws Exception {
		Intent opened = clickEntry(startLauncher(), 4);
		Activity screen = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
		// Pressing Up must start the launcher and finish this screen.
		org.robolectric.Shadows.shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(LauncherActivity.class.getName(), org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
