/*
 * Shows a plain list built from launcher_titles. A tap looks up the class name at the same
 * position in launcher_classes, so the two arrays must stay aligned. After the interstitial helper
 * is done, the entry either runs Market51371's intent or starts that activity by class name.
 */
package com.mivorio.dev445584.app458852;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists its screens by title and opens the chosen one.
 */
public class LauncherActivity extends ActionBarListDashboardActivity {

	@Override
	protected void setContentView() {
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.launcher_titles)));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	/**
	 * Set up at construction, so it exists before onCreate calls setContentView().
	 */
	private final InterstitialHelper interstitials = new InterstitialHelper();

	/**
	 * Opens the entry once the interstitial, if any, is done.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final String className = getResources().getStringArray(R.array.launcher_classes)[position];
		interstitials.showOrRun(this, new Runnable() {
			@Override
			public void run() {
				if (className.equals(Market51371.class.getName()))
					new Market51371().runIntent(LauncherActivity.this);
				else
					startActivity(new Intent().setClassName(LauncherActivity.this, className));
			}
		});
	}
}
