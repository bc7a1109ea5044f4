/*
 * Shows bundled HTML pages, or a start page named by a string resource, in a WebView inside a
 * toolbar activity. PageWebViewClient routes each link. App-specific handlers get it first, then
 * dial, mail, map, store and video links go to other apps, and everything else loads either here
 * or in an external browser. PermissionChromeClient turns a page's location request into the
 * runtime location permission request, holding pendingCallback and pendingOrigin until
 * onRequestPermissionsResult answers with request code 1. The loading flag and refreshItem are
 * shared between the page callbacks and menu creation, so the refresh spinner shows whichever
 * comes first.
 */
package com.mivorio.dev445584.app458852;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

public class Html62248 extends MivorioActivity
{
	/**
	 * Static, so one helper serves every instance of this activity; only isParentReachable uses it
	 * here.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	WebView	webView;
	MenuItem refreshItem;
	/**
	 * -1 means no theme colour has been resolved yet; onCreate fills it in only in that case.
	 */
	int themeId = -1;

	private int savedIndex = -1;
    /**
     * Picks the branch at the end of shouldOverrideUrlLoading: false loads links in this WebView,
     * true sends non-asset links to a browser.
     */
    private boolean externalLinksOnly = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so a menu
	 * built mid-load still gets the spinner.
	 */
	private boolean loading = false;

	/**
	 * When false, every location request from a page is answered with a denial and geolocation is
	 * never switched on in the settings.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * Drives the five zoom and viewport settings applied in onCreate.
	 */
	private boolean zoomEnabled = true;
	/**
	 * Kept from the geolocation prompt until the user or the system answers; cleared only in
	 * onRequestPermissionsResult.
	 */
	private GeolocationPermissions.Callback pendingCallback = null;
	private String pendingOrigin = null;

	private final class PageWebViewClient extends WebViewClient
	{
		/**
		 * The last URL this client loaded or handed to another app; an about:blank navigation
		 * reloads it.
		 */
		String lastUrl = "";
		public final void onLoadResource(WebView view, String url)
		{
		}

		public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			WebResourceResponse	 result = super.shouldInterceptRequest(view, url);
			return result;
		}

		/**
		 * Returning true means this method dealt with the URL; false lets the WebView load it
		 * itself. In-view mode returns false only for the exact webkit asset folder URL.
		 */
		public final boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean result = true;
			// A null or empty URL gives a null scheme, so the scheme branches below are skipped.
			Uri uri = (url == null || url.equals("") ? null : Uri.parse(url));
			String scheme = (uri == null ? null : uri.getScheme());

            // AppUtils gets the first chance at any non-empty URL, and a URL it handles goes no
            // further.
            if ( url != null && !url.equals("") && AppUtils.canHandleUrl(url) && AppUtils.handleUrl(Html62248.this, url) )
                return true;

	 		if ( scheme != null )
			{
				if ( scheme.equals("tel") )
				{
					try
					{
						// ACTION_DIAL opens the dialer with the number filled in, without placing
						// the call.
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						startActivity(intent);
						lastUrl = url;
						return true;
					}
					catch (Exception e)
					{
						// Returns true even on failure so the WebView never tries to render the
						// tel: URL.
						Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
						return true;
					}
				}
				else if ( scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market") )
				{
					try
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
						lastUrl = url;
						return true;
					}
					catch (Exception e)
					{
						// With no app to take the link, the WebView loads it itself.
						view.loadUrl(url);
						lastUrl = url;
						return true;
					}
				}
				else if ( scheme.equals("vnd.youtube") )
				{
					try
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
						lastUrl = url;
						return true;
					}
					catch (Exception e)
					{
                        view.loadUrl(url);
                        lastUrl = url;
                        return true;
					}
				}
			}
			if ( externalLinksOnly )
			{
				// Load external links in an external browser
				try
				{
					// Asset pages stay in this WebView, and any other URL goes to a browser.
					if ( !URLUtil.isAssetUrl(url) )
					{
						try
						{
                            AppUtils.openInBrowser(view.getContext(), url);
                            lastUrl = url;
                            result = true;
						}
				        catch (ActivityNotFoundException e)
				        {
                            view.loadUrl(url);
                            lastUrl = url;
                            result = true;
				        }
                    }
					else
					{
						view.loadUrl(url);
						lastUrl = url;
						result = true;
					}
				}
				catch (Exception e)
				{
					// Any other failure also falls back to loading the URL here.
					view.loadUrl(url);
					lastUrl = url;
					result = true;
				}
			}
			else
			{
				// Load all links in this WebView
				if ( !url.equals("file:///android_asset/webkit/") )
				{
					// An about:blank navigation reloads lastUrl instead, so the view does not end
					// up on an empty page.
					if ( !url.equals("about:blank") )
					{
						view.loadUrl(url);
						lastUrl = url;
					}
					else
						view.loadUrl(lastUrl);
					result = true;
				}
				else
					result = false;
			}
			return result;
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon)
		{
            loading = true;
            // Swaps the refresh item for a spinner if the menu already exists.
            showRefreshProgress();
		}

		@Override
		public final void onPageFinished(WebView view, String url)
		{
            loading = false;
            // Clearing the action view restores the plain refresh icon.
            if ( refreshItem != null )
                MenuItemCompat.setActionView(refreshItem, (View) null);
			// Flushes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
		}
	}
	
	private final class PermissionChromeClient extends WebChromeClient
	{
		@Override
		public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size, e.g. an estimate of 5 MB raises the quota to 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		@Override
		public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// Only when the permission is not yet held does it ask Android; otherwise the page
				// is answered straight away.
				if ( ContextCompat.checkSelfPermission(Html62248.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED )
				{
					// Stored because the answer arrives later, from the dialog or from
					// onRequestPermissionsResult.
					pendingCallback = callback;
					pendingOrigin = origin;
					// Do we have to show a rationale?
					if ( ActivityCompat.shouldShowRequestPermissionRationale(Html62248.this, android.Manifest.permission.ACCESS_FINE_LOCATION) )
					{
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch ( which )
								{
									case DialogInterface.BUTTON_NEGATIVE:
										// Cancel denies the page directly, while OK starts the
										// system request with code 1, which
										// onRequestPermissionsResult matches.
										pendingCallback.invoke(pendingOrigin, false, false);
										break;

									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Html62248.this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 1);
										break;

									default:
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								// Dismissing the dialog without a button also counts as a denial.
								pendingCallback.invoke(pendingOrigin, false, false);
							}
						};
						new AlertDialog.Builder(Html62248.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
					}
					else
						// No rationale to show, so just request permission
						ActivityCompat.requestPermissions(Html62248.this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 1);
				}
				else
					callback.invoke(origin, true, false);
			}
			else
				callback.invoke(origin, false, false);
		}

	}

	private static boolean isInsidePageFolder(String url)
	{
		String path = Uri.parse(url).getPath();
		if ( path == null )
			return false;
		try
		{
			return new File(path).getCanonicalPath().startsWith("/android_asset/Html62248/");
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name and calls it. A missing, inaccessible
	 * or throwing method is ignored, so the call becomes a no-op, and nothing happens before
	 * webView is set.
	 */
	private void invokeWebViewMethod(String methodName)
	{
		if ( webView != null )
		{
			try
			{
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        // Call the superclass method first
        super.onCreate(savedInstanceState);
        if (themeId == -1)
            themeId = ThemeResolver.getThemeColor(this);

        setToolbarTitle(R.string.Html62248_activity_title);
        // The CookieSyncManager instance is created before the WebView is set up, because
        // onPageFinished, onResume and onPause all call getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PermissionChromeClient());

        if ( geolocationEnabled )
        {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
		// Plugin state is set only when the SDK level is above 7.
		if ( Build.VERSION.SDK_INT > 7 )
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Pinch zoom stays available without the on-screen zoom buttons, since display controls
        // are turned off.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        // Hand requested downloads to an app that can view them, else open the URL in a browser
        webView.setDownloadListener(new DownloadListener()
        {
			@Override
			public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
			{
				// Hands the download URL and its MIME type to any app that can view that type.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try
				{
					startActivity(intent);
				}
				catch (ActivityNotFoundException ex)
				{
					AppUtils.openInBrowser(webView.getContext(), url);
				}
			}
        });

		String navigationTab = "";
		Intent intent = getIntent();
		if ( intent != null )
			navigationTab = intent.getStringExtra("com.mivorio.dev445584.app458852.NAVIGATION_PAGE");

		if ( navigationTab != null && ! navigationTab.equals("") && isInsidePageFolder("file:///android_asset/Html62248" + navigationTab) )
		{
			// New page requested
			String url = "file:///android_asset/Html62248" + navigationTab;
			webView.loadUrl(url);
		}
		else if ( savedInstanceState != null )
		{
			// Reload the page from an earlier saved state
			webView.restoreState(savedInstanceState);
		}
		else
		{
			// Load up the initial page
			webView.loadUrl(getString(R.string.Html62248_webview_content));
		}

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdBanner.setupContentAd(this, adLayout, AdOptions.Placement.CONTENT);
    }

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

    @Override
	protected boolean isDetailActivity()
	{
    	return false;
	}

    @Override
	protected boolean isToolbarEnabled()
	{
    	return true;
	}

    @Override
    protected boolean getHandleCustomWindowColor()
	{
        return false;
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override 
    protected void onResume() 
    { 
        super.onResume();
        invokeWebViewMethod("onResume");
        // Cookie syncing runs only between onResume and onPause.
        CookieSyncManager.getInstance().startSync();
    }

    @Override 
    protected void onPause() 
    { 
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

	/**
	 * Passes the location permission result on to the pending geolocation callback.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Code 1 is the code the geolocation request uses.
		switch ( requestCode )
		{
			case 1:
				if ( pendingCallback != null && pendingOrigin != null )
				{
					// An empty result array counts as a denial.
					boolean allow = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
					pendingCallback.invoke(pendingOrigin, allow, false);
					// Cleared so a later result cannot answer the same page twice.
					pendingCallback = null;
					pendingOrigin = null;
					break;
				}

			// Also reached by fall-through when code 1 arrives with nothing pending.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch( item.getItemId() )
		{
			case R.id.refresh:
			{
				// Refresh reloads the current page and keeps result true to mark the item as
				// handled.
				if ( webView != null )
					webView.reload();
				break;
			}
				
		    default:
		        result = super.onOptionsItemSelected(item);
		        break;
		}
		return result;
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Kept so the page callbacks can swap its action view between icon and spinner.
		refreshItem = menu.findItem(R.id.refresh);
        if ( loading )
			showRefreshProgress();
        boolean result = true;
		result = super.onCreateOptionsMenu(menu);
		return result;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
		if ( keyCode == KeyEvent.KEYCODE_BACK )
		{
			// Back walks the WebView history first, and only from the first page does the activity
			// handle the key.
			if ( webView.canGoBack() )
			{
				webView.goBack();
			}
			else
				result = super.onKeyDown(keyCode, event);
		}	
		else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	protected void onStart()
	{
		super.onStart();
	}

	protected void onStop()
	{
		super.onStop();
	}

    @Override
    protected void onDestroy()
    {
    	// Call the superclass method
    	super.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState)
    {
		super.onSaveInstanceState(outState);
		// Written after the superclass state; onCreate reads it back with restoreState when no new
		// page is requested.
		webView.saveState(outState);
    }

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "HTML Archive";
	}

	protected final void showRefreshProgress()
	{
		// Null until the menu is created; onCreateOptionsMenu checks the loading flag to catch up.
		if ( refreshItem != null )
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
	}

}
