/*
 * An Android activity that shows HTML in a WebView, loading a bundled asset page named by an
 * intent extra, a saved WebView state, or a default URL from resources. The inner WebClient
 * decides for each navigation whether to hand the URL to another app, send it to the system
 * browser, or load it in place, and it remembers the last URL so about:blank can fall back to it.
 * ChromeClient answers geolocation prompts and keeps the WebView callback and origin in fields
 * until onRequestPermissionsResult delivers the user's answer under request code 1. The refresh
 * menu item turns into a spinner while the loading flag is set, between onPageStarted and
 * onPageFinished. onResume and onPause pause and resume the WebView and cookie syncing together.
 */
package com.mivorio.dev445584.app458852;

import android.Manifest;
import android.app.Dialog;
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

@SuppressWarnings("deprecation")
public class Html62247 extends MivorioActivity {
    /**
     * Assigned from the layout in onCreate; onOptionsItemSelected and invokeWebViewMethod check it
     * for null before use.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, so showProgress and onPageFinished check it
     * before swapping its action view.
     */
    MenuItem refreshItem;
    /**
     * -1 means not yet resolved; onCreate fills it from ThemeResolver only while it still holds
     * -1.
     */
    int themeId = -1;
    private int storedState = -1;
    /**
     * When true, shouldOverrideUrlLoading sends non-asset URLs to the browser instead of loading
     * them in the WebView.
     */
    private boolean externalLinks = false;
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and whether ChromeClient asks for the
     * location permission or denies the page at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Holds a pending geolocation request between the prompt and the permission result;
     * onRequestPermissionsResult answers it and clears both fields.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private final class WebClient extends WebViewClient {
        /**
         * Starts empty and records each URL this client loads or hands to another app; it is
         * reloaded when a navigation targets about:blank.
         */
        String lastUrl = "";

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Stays false only when externalLinks is off and the URL is exactly the webkit asset
            // folder, which lets the WebView load that one URL itself.
            boolean returnValue = false;
            if (url != null && !url.equals("")) {
                final Uri uri = Uri.parse(url);
                String scheme = null;
                if (uri != null) {
                    scheme = uri.getScheme();
                }

                // The AppUtils hook runs before the scheme rules, so it takes precedence; if
                // handleUrl returns false, the scheme checks below still run.
                if (AppUtils.canHandleUrl(url)) {
                    if (AppUtils.handleUrl(Html62247.this, url)) {
                        return true;
                    }
                }

                if (scheme != null) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call. If no dialer exists a toast is shown, and true is still returned
                    // so the WebView never tries to load a tel: URL.
                    if (scheme.equals("tel")) {
                        try {
                            final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                            Html62247.this.startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    } else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        try {
                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            Html62247.this.startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    } else if (scheme.equals("vnd.youtube")) {
                        try {
                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            Html62247.this.startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                }
            }

            // Asset URLs always stay in the WebView. Other URLs go to the browser, and any failure
            // falls back to loading in place, so this branch returns true on every path.
            if (Html62247.this.externalLinks) {
                try {
                    if (!URLUtil.isAssetUrl(url)) {
                        try {
                            AppUtils.openInBrowser(view.getContext(), url);
                            lastUrl = url;
                            returnValue = true;
                        } catch (ActivityNotFoundException e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            returnValue = true;
                        }
                    } else {
                        view.loadUrl(url);
                        lastUrl = url;
                        returnValue = true;
                    }
                } catch (Exception e) {
                    view.loadUrl(url);
                    lastUrl = url;
                    returnValue = true;
                }
            } else if (!url.equals("file:///android_asset/webkit/")) {
                // A blank page reloads the last known URL instead
                if (!url.equals("about:blank")) {
                    view.loadUrl(url);
                    lastUrl = url;
                } else {
                    view.loadUrl(lastUrl);
                }
                // Because the WebView is told to load the URL itself and true is returned, every
                // in-place navigation passes through lastUrl. For example, after a page A is
                // loaded, a link to about:blank reloads A instead.
                returnValue = true;
            }
            return returnValue;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Setting the flag lets onCreateOptionsMenu show the spinner when the menu is built
            // after loading has begun.
            Html62247.this.loading = true;
            showProgress();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Html62247.this.loading = false;
            if (refreshItem != null) {
                // Clearing the action view restores the plain refresh icon.
                MenuItemCompat.setActionView(refreshItem, (View) null);
            }
            // Flushes cookies to persistent storage after each finished page; this relies on
            // CookieSyncManager.createInstance in onCreate.
            CookieSyncManager.getInstance().sync();
        }
    }

    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the requested size, so an estimate of 5 MB yields a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Three outcomes: geolocation disabled denies at once, permission already granted
            // allows at once, and otherwise the answer waits for the runtime permission flow.
            if (Html62247.this.geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Html62247.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Stored because the user's answer arrives later, in
                    // onRequestPermissionsResult or in the dialog listeners below.
                    geoCallback = callback;
                    geoOrigin = origin;
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html62247.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String message = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which is -1 for the positive button and -2 for the negative one
                                // (DialogInterface constants). OK requests the permission under
                                // code 1, Cancel denies the page, and any other value does
                                // nothing.
                                switch (which) {
                                    default:
                                        return;
                                    case -2:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        return;
                                    case -1:
                                        ActivityCompat.requestPermissions(Html62247.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                }
                            }
                        };
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog, for example with the back key, counts as
                                // a denial.
                                Html62247.this.geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Html62247.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(onCancelListener);
                        Dialog dialogView = builder.create();
                        dialogView.show();
                    } else {
                        // No rationale is needed, so the permission is requested directly under
                        // the same code 1.
                        ActivityCompat.requestPermissions(Html62247.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                } else {
                    // The last argument, false, means WebView does not remember the grant, so the
                    // origin is asked again on its next request.
                    callback.invoke(origin, true, false);
                }
            } else {
                callback.invoke(origin, false, false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // With no pending callback, case 1 deliberately falls through to default and hands
                // the result to super.
                if (geoCallback != null && geoOrigin != null) {
                    // Received permission result for location permissions.
                    // Check if the permission has been granted
                    boolean allowed = grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    geoCallback.invoke(geoOrigin, allowed, false);
                    // Clearing the fields means the same callback cannot be answered twice.
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeId == -1) {
            themeId = ThemeResolver.getThemeColor(this);
        }
        setToolbarTitle(R.string.Html62247_activity_title);

        // Must run before any CookieSyncManager.getInstance call in onPageFinished, onResume or
        // onPause.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);

        // Both clients are installed before any loadUrl call, so the first navigation already
        // passes through them.
        webView.setWebChromeClient(new ChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Hides the on-screen zoom buttons while pinch zoom still follows zoomEnabled.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Downloads open in an app registered for the URL and MIME type; if none exists, the URL
        // goes to the browser.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Html62247.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    AppUtils.openInBrowser(webView.getContext(), url);
                }
            }
        });

        // Source priority is the intent extra first, then the saved WebView state, then the
        // default URL resource.
        String assetFileName = "";
        Intent intent = getIntent();
        if (intent != null) {
            assetFileName = intent.getStringExtra("com.mivorio.dev445584.app458852.NAVIGATION_PAGE");
        }
        // Saved state is used only when there is no extra, so an activity started with an extra
        // reloads its asset even after being recreated.
        if (assetFileName == null || assetFileName.equals("")) {
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Html62247_webview_content));
            }
        } else {
            String filePath = "file:///android_asset/Html62247" + assetFileName;
            webView.loadUrl(filePath);
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad banner is placed in the content layout after the WebView is set up.
        AdBanner.setupContentAd(this, adLayout, AdOptions.Placement.CONTENT);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    protected final void showProgress() {
        if (refreshItem != null) {
            // Replaces the refresh icon with an indeterminate progress view until onPageFinished
            // removes it.
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle newState) {
        super.onSaveInstanceState(newState);
        // Saves WebView history and state so that onCreate can restore it when no asset extra is
        // present.
        webView.saveState(newState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // The item is captured here, and if a page is already loading, the spinner is shown at
        // once.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it. Any lookup or invocation
     * failure is swallowed, so a method missing on the running platform is a no-op.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException nsme) {
                // doesn't exist
            } catch (IllegalAccessException iae) {
                // method not public
            } catch (InvocationTargetException ite) {
                // exception thrown
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Refresh reloads the current page; every other item goes to the superclass, whose return
        // value is passed back.
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // The back key walks the WebView history first; only when there is no page to go back to
        // does the superclass handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, which pauses the WebView and stops cookie syncing.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
