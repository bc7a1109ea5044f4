/*
 * Shows HTML content in a WebView inside a toolbar activity, starting from a packaged asset page
 * named by an intent extra, from saved state, or from an address in a string resource. PageClient
 * routes each navigation. AppUtils gets the first chance, tel, mailto, geo, market and vnd.youtube
 * links go to other apps through intents, and the rest load in place or in a browser depending on
 * openExternally. ChromeClient answers page location prompts by parking the WebView callback in
 * two fields until onRequestPermissionsResult delivers the runtime permission answer under request
 * code 1. The loading flag and refreshItem are shared between the page callbacks and the options
 * menu, so the refresh item shows a spinner while a page loads.
 */
package com.mivorio.dev445584.app458852;

import android.Manifest;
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
import android.view.MenuInflater;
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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html62244 extends MivorioActivity 
{			
	/**
	 * Looked up from R.id.webView1 in onCreate and used afterwards by the lifecycle, menu, key and
	 * state handlers.
	 */
	WebView webView;
    MenuItem refreshItem;
    /**
     * -1 means no color has been chosen yet; onCreate replaces it with the theme color only while
     * it still holds -1.
     */
    int customColor = -1;

    /**
     * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it to restore the
     * spinner when the menu is built mid-load.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and every prompt in ChromeClient;
     * while false, each site is refused location without any dialog.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * These two fields hold one location prompt while the system permission request is
     * outstanding; onRequestPermissionsResult answers and clears them, and a second prompt
     * arriving first replaces the stored one.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it on webView; a missing
     * method or a failure inside the call is silently ignored, and nothing happens while webView
     * is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }

    /**
     * Handles page requests for location access and for more Web SQL database space.
     */
    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Asks the system only when fine location permission is missing; if it is already
                // granted, the origin is allowed at once below.
                if (ContextCompat.checkSelfPermission(Html62244.this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When the user has denied before, an explanation dialog comes first: OK
                    // triggers the system request, while Cancel or dismissing the dialog refuses
                    // the origin right away.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html62244.this,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 must match the case in
                                        // onRequestPermissionsResult, which is where the stored
                                        // callback gets its answer.
                                        ActivityCompat.requestPermissions(Html62244.this,
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                1);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(Html62244.this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener);
                        alertdialogbuilder.create().show();
                    }
                    else {
                        ActivityCompat.requestPermissions(Html62244.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                1);
                    }
                }
                else {
                    // The false third argument means WebView does not retain the decision, so the
                    // next prompt from the same origin comes back here.
                    callback.invoke(origin, true, false);
                }
            }
            else
                callback.invoke(origin, false, false);
        }
        
        /**
         * The new quota depends on estimatedSize alone and ignores currentQuota and
         * totalUsedQuota; an estimate of 5,000,000 bytes becomes a quota of 10,000,000 bytes.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier,
                long currentQuota, long estimatedSize, long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater) {

            // Grant twice the estimated size
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
    }

    /**
     * One helper instance is shared by all instances of this activity; isParentReachable passes it
     * the current activity and the "material" key.
     */
    private static MivorioActivity.ActivityHelper checker = new MivorioActivity.ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return checker.isParentReachable(this, "material");
    }

    private int lastState = -1;
    
    /**
     * When true, links not claimed earlier open in an external browser instead of this WebView,
     * though asset URLs still load in place.
     */
    private boolean openExternally = false;
    
    /**
     * Swaps the refresh item for an indeterminate progress layout; does nothing until
     * onCreateOptionsMenu has set refreshItem.
     */
    protected final void showRefreshProgress() {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    private final class PageClient extends WebViewClient {
        
        /**
         * The last URL this client loaded or sent to another app; an about:blank navigation
         * reloads it instead of showing a blank page.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }
        
        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the spinner set by onPageStarted by removing the action view, then flushes
            // cookies to storage.
            loading = false;
            if (refreshItem != null)
                MenuItemCompat.setActionView(refreshItem, (View) null);
            CookieSyncManager.getInstance().sync();
        }
        
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            showRefreshProgress();
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl) {
        }
        
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
        
        /**
         * Returning true tells WebView the client dealt with the URL itself, so most paths call
         * loadUrl explicitly and return true; returning false lets WebView load the URL normally.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            // Null or empty URLs skip scheme routing and fall to the generic handling below.
            if (url != null && !url.equals(""))
            {
            	Uri uri = Uri.parse(url);
            	String scheme = null;
            	if (uri != null)
            	{
            		scheme = uri.getScheme();
            	}
            	// Scheme routing is skipped only when AppUtils both recognizes and handles the
            	// URL; for example, "tel:123" not taken by AppUtils reaches the tel branch and
            	// opens the dialer with that number.
            	if (AppUtils.canHandleUrl(url) && AppUtils.handleUrl(Html62244.this, url))
                {
                    handled = true;
                }
            	else if (scheme != null)
            	{
            		if (scheme.equals("tel"))
            		{
	            		try 
						{
	            			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
	            			startActivity(intent);
	            			handled = true;
	            			lastUrl = url;
						} 
						catch (Exception e) 
						{
							// A failure to launch the dialer still counts as handled, so a tel URL
							// is never loaded in the WebView.
							Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
							handled = true;
						}
            		}
            		else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market"))
            		{
            			try 
						{
	            			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            			startActivity(intent);
	            			handled = true;
	            			lastUrl = url;
						} 
						catch (Exception e) 
						{
							// With no app for the intent, the URL is handed to the WebView
							// instead, and lastUrl still records it.
							view.loadUrl(url);
							handled = true;
							lastUrl = url;
						}
            		}
            		else if (scheme.equals("vnd.youtube"))
            		{
            			try 
						{
	            			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	            			startActivity(intent);
	            			handled = true;
	            			lastUrl = url;
						} 
						catch (Exception e) 
						{
							view.loadUrl(url);
							handled = true;
							lastUrl = url;
						}
            		}
            	}
            }
        	
            // Reached by http, https, file and any other URL that no branch above took.
            if (handled == false)
            {
                if (openExternally)
                {
                    try
                    {
                        // Asset URLs stay inside the WebView; others go to the browser, and if no
                        // browser is found the WebView loads them.
                        if (URLUtil.isAssetUrl(url) == false)
                        {
                            try
                            {
                                AppUtils.openInBrowser(view.getContext(), url);
                                lastUrl = url;
                                handled = true;
                            }
                            catch (ActivityNotFoundException excp)
                            {
                                view.loadUrl(url);
                                handled = true;
                                lastUrl = url;
                            }
                        }
                        else
                        {
                            view.loadUrl(url);
                            handled = true;
                            lastUrl = url;
                        }
                    }
                    catch (Exception e)
                    {
                        view.loadUrl(url);
                        handled = true;
                        lastUrl = url;
                    }
                }
                else
                {
                	// Returning false leaves this exact asset address to WebView's default
                	// loading.
                	if (url.equals("file:///android_asset/webkit/"))
                	{
                		handled = false;
                	}
                	else if (url.equals("about:blank"))
                	{
                		// about:blank is swallowed and the previous URL reloaded, so lastUrl keeps
                		// its old value here.
                		handled = true;
                		view.loadUrl(lastUrl);
                	}
                	else
                	{
                		handled = true;
                		view.loadUrl(url);
                		lastUrl = url;
                	}
                }
            }
            return handled;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        // The layout must contain R.id.webView1 and R.id.contentAdLayout, because onCreate looks
        // both up.
        setContentView(R.layout.webview_main);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
	@Override
	protected String getActivityTypeForAnalytics() 
	{
		return "HTML Archive";
	}

    @Override
    public void onCreate(Bundle bundle) {

        super.onCreate(bundle);
        if (customColor == -1)
            customColor = ThemeResolver.getThemeColor(this);
        setToolbarTitle(R.string.Html62244_activity_title);

        // The CookieSyncManager instance must exist before onPageFinished, onResume and onPause
        // call getInstance.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
        // Geolocation is enabled in settings only when the flag is set; ChromeClient checks the
        // same flag again for each prompt.
        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new PageClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's private data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        // PluginState is available from API level 8, so it is set only on versions above 7.
        if (Build.VERSION.SDK_INT > 7) 
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // The zoom, overview and wide-viewport settings all follow zoomEnabled; on-screen zoom
        // buttons stay hidden even when pinch zoom is on.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        
        webView.setDownloadListener(new DownloadListener() 
        {
	        public void onDownloadStart(String url, String userAgent,
	                String contentDisposition, String mimetype,
	                long contentLength) 
	        {
	        	// A download goes to any app that can view the URL with the server's MIME type; if
	        	// none is found, the URL opens in the browser instead.
	        	Intent intent = new Intent(Intent.ACTION_VIEW);
	        	intent.setDataAndType(Uri.parse(url), mimetype);
	        	try
	        	{
	        		startActivity(intent);
	        	}
	        	catch (ActivityNotFoundException e)
	        	{
	        		AppUtils.openInBrowser(webView.getContext(), url);
	        	}
	        } 
        });
        
        String navPage = "";
        Intent intent = getIntent();
        if (intent != null)
        {
        	navPage = intent.getStringExtra("com.mivorio.dev445584.app458852.NAVIGATION_PAGE");
        }
        if (navPage != null && navPage.equals("") == false)
        {
            String assetPath = "file:///android_asset/Html62244" + navPage;
        	webView.loadUrl(assetPath);
        }
        else
        {
	        // Without an extra, a recreated activity restores its WebView history from the bundle,
	        // and a fresh start loads the address stored in R.string.Html62244_webview_content.
	        if (bundle != null)
	        {
	            webView.restoreState(bundle);
	        }
	        else
	        {
	        	webView.loadUrl(getString(R.string.Html62244_webview_content));
	        }
        }
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Fills the content ad container through AdBanner with the CONTENT placement.
        AdBanner.setupContentAd(this, adLayout, AdOptions.Placement.CONTENT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView by reflection and restarts cookie syncing; onPause undoes both.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }
    
    @Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores the WebView back/forward history in the same bundle that onCreate passes to
		// restoreState.
		webView.saveState(outState);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Refresh reloads the current page and reports the item as handled even while webView is
        // null; any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null)
                    webView.reload();
                break;
            default:
            	handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.webview_options_menu, menu);
        // The menu can be built after a page has already started loading, so the spinner is
        // re-applied from the loading flag.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading)
            showRefreshProgress();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history, and only at its start does the key reach the
        // default activity handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Without a pending location prompt, the result goes to the superclass through the
                // fall-through below.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean allow = false;
                    // An empty result array counts as a denial.
                    if (grantResults.length > 0)
                        allow = grantResults[0] == PackageManager.PERMISSION_GRANTED;

                    // The false third argument again means the decision is not retained; clearing
                    // both fields afterwards lets a later prompt store fresh ones.
                    pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);

                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // no pending location request: fall through to the default handling
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	@Override
	public String[] getParentClassNamesArray() 
	{
		// Parent class names come from the R.array.activity_000_classes string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
