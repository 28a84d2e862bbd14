/*
 * Shows a web help page in a dialog and lets that page call back into the app. onCreate takes the
 * host activity as a ProgressHost, gets the billing and music singletons, raises a music pause
 * flag that onDestroy lowers, and builds the date format and main-thread Handler. onCreateView
 * enables JavaScript, exposes JsBridge to the page, and loads the base URL from the arguments with
 * a query describing store, account, coins, device, consent and build. HelpWebViewClient keeps
 * shop pages in the WebView, hands other links to external apps and swaps in a local error page,
 * while onResume and onPause attach and detach an overlay.
 */
package com.syvorio.jigsawgenius;

import com.syvorio.jigsawgenius.billing.BillingManager;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.content.MusicManager;

import app.util.TcfConsent;
import app.util.FileUtils;
import app.util.ScreenUtils;
import app.util.Strings;
import app.util.ViewGeometry;

import host.ProgressHost;
import overlay.OverlayManager;
import overlay.OverlayView;

import java.util.TimeZone;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class HelpDialog extends BaseDialogFragment
{
    private BillingManager billingManager;
    private WebView webView;
    private ProgressBar progressBar;
    private MusicManager musicManager;
    private ProgressHost host;
    /**
     * Created in onResume and destroyed and cleared in onPause, so it is null whenever the dialog
     * is not resumed.
     */
    private OverlayView overlay = null;
    /**
     * Shared by the build-info text in onCreateView and the deviceTime value in getDiagnostics, so
     * both show times in the same fixed zone.
     */
    private SimpleDateFormat dateFormat;
    /**
     * Created in onCreate on the main thread, so work posted to it from JsBridge runs on the UI
     * thread.
     */
    private Handler mainHandler;

    /**
     * Only the progress bar is bound here; the WebView is looked up separately in onCreateView.
     */
    private void bindViews(ViewGroup parent)
    {
        progressBar = parent.findViewById(R.id.progressBar);
    }

    /**
     * Same as the two-argument form with navigation turned off.
     */
    static HelpDialog newInstance(int requestCode)
    {
        return newInstance(requestCode, false);
    }

    /**
     * Everything goes into the argument Bundle so the values survive the fragment being
     * re-created; onCreateView later reads "URL" back through getDialogArgs and appends the query
     * to it.
     */
    static HelpDialog newInstance(int requestCode, boolean showNavigation)
    {
        HelpDialog f = new HelpDialog();
        Bundle args = new Bundle();
        args.putInt("requestCode", requestCode);
        // Stores a serialized hidden banner layout under "size".
        args.putString("size", BannerLayout.createHidden().serialize());
        args.putBoolean("showNavigation", showNavigation);
        args.putString("URL", "https://shop.puzzles.example/shop-v4/help.html");
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle state)
    {
        super.onCreate(state);
        FragmentActivity activity = requireActivity();
        // The cast throws ClassCastException unless the activity implements ProgressHost;
        // launchOurApps and launchThisApp depend on this field.
        host = (ProgressHost) activity;
        billingManager = BillingManager.getInstance(activity);
        musicManager = MusicManager.getInstance(activity);
        // The same flag value is cleared in onDestroy, so the two calls must stay paired.
        musicManager.setPauseFlag(32, true);

        // Uses a fixed time zone rather than the device's, so the first-use time and deviceTime
        // read the same on every device.
        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        // The no-argument Handler binds to the calling thread's Looper, which here is the main
        // thread.
        mainHandler = new Handler();
    }

    @SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle state)
    {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.dialog_help_v4, container, false);
        bindViews(view);

        Context context = requireActivity();
        webView = view.findViewById(R.id.webView);
        // Passing true also clears the disk cache, so the page is fetched fresh each time the
        // dialog opens.
        webView.clearCache(true);

        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        // Page script reaches the JsBridge methods through the global name androidInterface.
        webView.addJavascriptInterface(new JsBridge(), "androidInterface");
        // A fixed 100 percent keeps the system font-size setting from rescaling the page text.
        settings.setTextZoom(100);

        webView.setWebViewClient(new HelpWebViewClient());
        webView.setWebChromeClient(new HelpChromeClient());

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(false);
        webView.setScrollbarFadingEnabled(false);

        long now = System.currentTimeMillis();
        // When pFirstUsed has never been saved, the current time is used, so first use reads as
        // now.
        Date firstUsed = new Date(prefs.getLong("pFirstUsed", now));
        String abbrev = ScreenUtils.getScreenSizeAbbreviation(context.getResources());
        Configuration config = getResources().getConfiguration();
        // Joins the build stamp, the first-use time and the smallest screen width; for a
        // smallestScreenWidthDp of 411 it ends with "; sw411dp".
        String buildInfo = "2025/06/13 10:34:54" + " - Release" +
                ". First use: " + dateFormat.format(firstUsed) +
                "; sw" +config.smallestScreenWidthDp + "dp";
        // Falls back to the current store's enum name when no install market was saved.
        String installMarket = prefs.getString("pInstallMarket", AppConfig.store.name());
        TcfConsent.AdsStatus evaluation = consentManager.getServingStatus();

        // Builds the query as key=value pairs joined by '&'; consentGranted is true unless the
        // serving status reports that consent cannot be requested.
        StringBuilder url = new StringBuilder()
                .append("market=").append(AppConfig.store.getStoreName())
                .append("&billingMarket=").append(
                        Strings.toCamelCase(installMarket, false))
                .append("&accountId=").append(prefs.getString("pAcId", ""))
                .append("&coinsAvailable=").append(billingManager.getCoinBalance())
                .append("&coinsSpent=").append(prefs.getInt("pCoinsSpend", 0))
                .append("&shopVisits=").append(prefs.getInt("pShopVisits", 0))
                .append("&appName=").append(AppConfig.game.name())
                .append("&debug=").append(false)
                .append("&fromApp=").append(true)
                .append("&language=").append(AppConfig.language)
                .append("&version=").append("14.9")
                .append("&versionCode=").append(140)
                .append("&testingServer=").append(false)
                .append("&device=").append(abbrev)
                .append("&buildInfo=").append(buildInfo)
                .append("&theme=").append(theme.name)
                .append("&consentGranted=").append(!evaluation.isCannotRequest())
                .append("&consentStatus=").append(consentManager.getStatusSummary());

        // Each Build field is appended only when it is non-null, so a missing value leaves out its
        // key entirely.
        String manufacturer = Build.MANUFACTURER, model = Build.MODEL;
        String androidVersion = Build.VERSION.RELEASE;
        if (manufacturer != null) url.append("&manufacturer=").append(manufacturer);
        if (model != null) url.append("&model=").append(model);
        if (androidVersion != null) url.append("&osVersion=").append(androidVersion);

        // Expects a non-null timestamp; an empty one drops the catalogueTimestamp key.
        String timestamp = Catalogue.instance.timestamp;
        if (!timestamp.isEmpty()) url.append("&catalogueTimestamp=").append(timestamp);

        // The query is joined with '?', so the base URL in the arguments must not already carry a
        // query of its own.
        String expanded = getDialogArgs().getString("URL") + "?" + url;
        webView.loadUrl(expanded);

        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Lowers the music pause flag raised in onCreate.
        musicManager.setPauseFlag(32, false);
        if (webView != null) {
            // The WebView is detached from its parent before destroy, and the field is then
            // cleared so showErrorPage does nothing if a client callback arrives afterwards.
            ViewGeometry.removeFromParent(webView);
            webView.destroy();
            webView = null;
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog)
    {
        super.onDismiss(dialog);
    }

    @Override
    public void onPause()
    {
        // Detaching comes before destroy so the manager drops its reference before the view is
        // torn down.
        OverlayManager.detach(requireActivity(), overlay);
        if (overlay != null) {
            overlay.destroy();
            overlay = null;
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Dialog dialog = getDialogOrThrow();
        // Wraps the dialog's frame view; the overlay is attached for both the progress and the
        // user-info types and is detached once in onPause.
        overlay = new OverlayView(dialog.findViewById(R.id.frame));
        OverlayManager.attach(requireActivity(), overlay, OverlayManager.OverlayType.PROGRESS);
        OverlayManager.attach(requireActivity(), overlay, OverlayManager.OverlayType.USER_INFO);
    }

    /**
     * Methods here are called by page script on a background thread; those that start activities
     * post to mainHandler first.
     */
    private class JsBridge
    {
        /**
         * The data argument is ignored; any call simply dismisses the dialog.
         */
        @JavascriptInterface
        public void closePage(String data)
        {
            dismiss();
        }

        /**
         * Returns a JSON string with deviceMetrics, appLanguage, deviceTime, consentStatus and
         * entitlements, or an empty string after logging if building it throws
         * NullPointerException or JSONException.
         */
        @JavascriptInterface
        public String getDiagnostics()
        {
            try {
                Context context = requireContext();

                JSONObject diagnostics = new JSONObject();
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // Locale.US keeps '.' as the decimal mark whatever the device locale; a density of
                // 3.0 prints as "density: 3.00".
                String deviceInfo = String.format(Locale.US,
                        "density: %01.2f; width: %d; height: %d; scaleDensity: %01.2f; " +
                                "xdpi: %01.2f; ydpi: %01.2f",
                        metrics.density, metrics.widthPixels, metrics.heightPixels,
                        metrics.scaledDensity, metrics.xdpi, metrics.ydpi);

                diagnostics.put("deviceMetrics", deviceInfo);
                diagnostics.put("appLanguage", AppConfig.language);
                diagnostics.put("deviceTime", dateFormat.format(new Date()));
                diagnostics.put("consentStatus", ConsentManager.getInstance(context).toJson());
                diagnostics.put("entitlements",
                        EntitlementManager.getInstance(context).toJson());

                return diagnostics.toString();
            }
            catch (NullPointerException | JSONException exc) {
                Log.e("DlgHelpV4:JsInterface", "getDiagnostics: error building JSON " +
                        exc.getMessage());
                return "";
            }
        }

        /**
         * Tries the Facebook app's page scheme first and, if no activity handles it, opens the web
         * page built from url instead.
         */
        private void openFacebookPage(String appId, String url)
        {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + appId));
                startActivity(intent);
            }
            catch (ActivityNotFoundException ex) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("https://facebook.com/" + url));
                startActivity(intent);
            }
        }

        /**
         * Reached only through mainHandler, so the host activity is called on the UI thread.
         */
        private void launchOurApps()
        {
            host.openOurApps();
        }

        private void launchThisApp()
        {
            host.openThisApp();
        }

        /**
         * Both arguments are captured by the posted lambda and passed on unchanged.
         */
        @JavascriptInterface
        public void showFacebook(String appId, String url)
        {
            mainHandler.post(() -> openFacebookPage(appId, url));
        }

        @JavascriptInterface
        public void showOurApps()
        {
            mainHandler.post(this::launchOurApps);
        }

        @JavascriptInterface
        public void showThisApp()
        {
            mainHandler.post(this::launchThisApp);
        }
    }

    /**
     * Not static, because it reads progressBar and webView and calls the fragment's startActivity.
     */
    class HelpWebViewClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            // Runs after every finished load, including the local error page, so the spinner is
            // hidden in either case.
            progressBar.setVisibility(View.GONE);
        }

        /**
         * Any reported load error replaces the page with the local error page.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl)
        {
            showErrorPage();
        }

        /**
         * Returning true stops the WebView from loading the URL; returning false lets it load the
         * URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // An error URL loads the local error page; for a shop URL the method then returns
            // false, so the WebView still goes on to load that URL, while for any other it returns
            // true.
            if (url.contains("web_error")) {
                showErrorPage();
                return !isShopPage(url);
            }
            else if (!isShopPage(url)) {
                // Pages outside the shop are opened in an external app.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                // When no installed app can handle the link, it is only logged and the WebView
                // still does not load it.
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException exc) {
                    Log.w("DlgHelpV4", "shouldOverrideUrlLoading: no app can open the link");
                }
                return true;
            }

            return false;
        }

        /**
         * A shop page needs the https scheme, a host equal to the shop domain or ending in a dot
         * followed by it, and a path starting with "/shop-v"; "/shop-v4/help.html" matches, while
         * "/help.html" or an http link to the same host does not.
         */
        private boolean isShopPage(String url)
        {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            String path = uri.getPath();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null || path == null) {
                return false;
            }
            // Locale.ROOT keeps case folding independent of the device language, for example the
            // Turkish dotless i.
            host = host.toLowerCase(Locale.ROOT);
            // Requiring the leading dot means a host that merely ends with the domain's letters,
            // without a dot before them, does not match.
            return (host.equals("puzzles.example") || host.endsWith(".puzzles.example")) &&
                    path.startsWith("/shop-v");
        }

        /**
         * Prefers a copy of the error page in the app's Resources directory under webpages and
         * falls back to the one bundled in assets.
         */
        private void showErrorPage()
        {
            // webView is null after onDestroy, so a late callback does nothing.
            if (webView == null) return;

            ApplicationBase app = ApplicationBase.getInstance();
            File dir, file;
            String url;

            if (app != null && (dir = FileUtils.getDirectory(app, "Resources")) != null &&
                    (file = new File(dir, "webpages/web_error.html")).exists()) {
                url = "file://" + file.getAbsolutePath();
            }
            else {
                url = "file:///android_asset/web_error.html";
            }

            // The query asks the page for a close button and passes the same versionCode, 140, as
            // the main URL.
            webView.loadUrl(url + "?closeButtonRequired=true&os=android&versionCode=140");
        }
    }

    /**
     * Static, since it needs no fragment state.
     */
    static class HelpChromeClient extends WebChromeClient
    {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm)
        {
            Log.d("DlgHelpV4", "onConsoleMessage: " + cm.message());
            // Returning true marks the message as handled after it has been logged here.
            return true;
        }
    }
}
