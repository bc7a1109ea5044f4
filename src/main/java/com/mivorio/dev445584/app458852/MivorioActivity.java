/*
 * Base screen. onCreate calls the subclass's setContentView() hook first, then shows the Up arrow
 * when isParentReachable() is true or hides the action bar when toolbars are off. onPostCreate
 * resolves the primary colour and the title text colour, may paint the window with the first, and
 * passes both to onToolbarSwatchReady. Up navigation starts the first class in
 * activity_000_classes with CLEAR_TOP and finishes this screen. Subclasses change behaviour by
 * overriding the small boolean and string hooks.
 */
package com.mivorio.dev445584.app458852;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content through the setContentView() hook, shows the toolbar,
 * and goes Up to the parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Decides whether a screen's parent can be reached.
	 */
	public static class ActivityHelper {

		public ActivityHelper() {
		}

		/**
		 * True when the screen names a parent other than itself; themeName is the theme style
		 * the Up arrow is shown in.
		 */
		boolean isParentReachable(Activity activity, String themeName) {
			// False for a null theme name or for a screen outside this hierarchy.
			if (themeName == null || !(activity instanceof MivorioActivity))
				return false;
			String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
			// An empty array gives false, and so does a first entry equal to the screen's own
			// class name.
			return parents.length > 0 && !parents[0].equals(activity.getClass().getName());
		}
	}

	/**
	 * Sets the screen's content view; called from onCreate.
	 */
	protected abstract void setContentView();

	protected boolean isParentReachable() {
		// With the default false there is no Up arrow, and a home press falls through to super.
		return false;
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTypeForAnalytics() {
		return "";
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Called once the toolbar colours are known, after the screen's onCreate; -1 means none.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
	}

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content is set before the action bar is read, so the bar seen below reflects the
		// screen's own layout.
		setContentView();
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			if (isToolbarEnabled())
				bar.setDisplayHomeAsUpEnabled(isParentReachable());
			else
				bar.hide();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ActionBar bar = getSupportActionBar();
		int swatchColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
		// -1 when the screen has no action bar.
		int titleTextColor = bar == null ? -1 : ThemeUtils.getTextColor(bar.getThemedContext());
		if (getHandleCustomWindowColor() && swatchColor != -1)
			getWindow().getDecorView().setBackgroundColor(swatchColor);
		onToolbarSwatchReady(swatchColor, titleTextColor);
	}

	/**
	 * Adds the menu items common to every screen (none) and gives the result for
	 * onCreateOptionsMenu(Menu).
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		// The inflater and flag are not used; only the plain super result is returned.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			// CLEAR_TOP removes the screens above the parent when the parent is already in the
			// task.
			startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			// Finished even when the parent was not in the task, so Up never leaves this screen
			// underneath.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
