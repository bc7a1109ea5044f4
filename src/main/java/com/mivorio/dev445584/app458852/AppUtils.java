package com.mivorio.dev445584.app458852;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * URL and store-link helpers. This build targets the Google Play store.
 */
public class AppUtils {

	/**
	 * Matching is a literal, case-sensitive startsWith, so only these two exact prefixes count; a
	 * mixed-case host or any other host yields null.
	 */
	private static final String[] PLAY_STORE_PREFIXES = { "http://play.google.com/store/", "https://play.google.com/store/" };

	/**
	 * True for a Play store web link, which the app opens in the store.
	 */
	static boolean canHandleUrl(String url) {
		return playStoreSublink(url) != null;
	}

	static boolean handleUrl(Activity activity, String url) {
		String sublink = playStoreSublink(url);
		if (sublink == null)
			return false;
		openMarketLink(activity, "market://" + sublink, url);
		return true;
	}

	private static String playStoreSublink(String url) {
		for (String prefix : PLAY_STORE_PREFIXES)
			if (url.startsWith(prefix))
				return url.substring(prefix.length()).replaceFirst("^apps/", "");
		return null;
	}

	/**
	 * Throws ActivityNotFoundException when no browser takes the URL.
	 */
	static void openInBrowser(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	static boolean isAmazonStore() {
		return false;
	}

	static boolean isAlternateStore() {
		return false;
	}

	/**
	 * The id in a link such as "details?id=com.example", or "" when it has none.
	 */
	static String getAppId(String sublink) {
		String id = Uri.parse("market://" + sublink).getQueryParameter("id");
		return id == null ? "" : id;
	}

	/**
	 * The link for an alternative store; this build targets none.
	 */
	static String getStoreLink(Context context, String sublink) {
		return null;
	}

	/**
	 * Opens the store app's URI, falling back to the web URL when no store app answers.
	 */
	static void openMarketLink(Context context, String appUri, String webUrl) {
		try {
			openInBrowser(context, appUri);
		} catch (ActivityNotFoundException e) {
			openInBrowser(context, webUrl);
		}
	}
}
