/*
 * Shows the shop as a web page inside a dialog and connects it to the app. onCreateView gathers
 * store, account, coin, usage, theme and consent values into the shopParams query string and loads
 * the gallery page, which reads them, together with the owned puzzle UIDs, through getOptions on
 * the JavaScript interface. Page requests to buy, download, remove or restore are forwarded to the
 * host activity, which must implement ShopListener. Billing outcomes arrive through
 * PurchaseListener and are pushed into the page by calling its purchaseSucceeded or purchaseFailed
 * functions. The fragment registers with BillingManager in onCreate and unregisters in onDestroy,
 * and builds a new overlay on every resume.
 */
package com.syvorio.jigsawgenius;

import billing.BillingImplementation;
import com.syvorio.jigsawgenius.billing.BillingManager;
import billing.PriceCache;
import billing.Transaction;

import analytics.Analytics;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import shop.ShopListener;
import overlay.OverlayManager;
import overlay.OverlayView;

import app.content.MusicManager;

import app.util.FileUtils;
import app.util.Strings;
import app.util.TcfConsent;
import app.util.ViewGeometry;

import java.io.File;
import java.util.Locale;

/**
 * Shop dialog that holds a web page with the shop.
 */
public final class ShopDialogFragment
        extends BaseDialogFragment
        implements
            BillingImplementation.PurchaseListener {
    /**
     * Created in onResume and destroyed in onPause, so it is null while the fragment is paused.
     */
    private OverlayView             adController = null;
    private BillingManager             billingManager;
    /**
     * volatile because the JavaScript interface methods read it on the WebView's own thread, not
     * the main thread; set from the dialog arguments in onCreateView.
     */
    private volatile String         couponCode = "";
    private MusicManager  musicManager;
    private EntitlementManager entitlements;
    /**
     * The host activity; set in onCreate, and every page action is forwarded to it.
     */
    private ShopListener            shopListener = null;
    private ProgressBar             progressBar;
    private volatile String         referrer = "";
    /**
     * Fixed when the view is created; getOptions appends the current owned UIDs to it on each
     * call.
     */
    private String                  shopParams;
    private WebView                 webView;

    private void bindViews(ViewGroup parent) {
        webView = parent.findViewById(R.id.web_shop);
        progressBar = parent.findViewById(R.id.progress);
    }

    /**
     * Only requestCode, a hidden banner size, the puzzle uid and the referrer are put here;
     * couponCode and shopCategory are not, so onCreateView falls back to its empty-string defaults
     * for them.
     */
    static ShopDialogFragment newInstance(
            int requestCode,
            String uid,
            String referrer) {
        final ShopDialogFragment        dialog = new ShopDialogFragment();
        final Bundle                    args = new Bundle();
        args.putInt("requestCode", requestCode);
        args.putString("size", BannerLayout.createHidden().serialize());
        args.putString("directLoadUid", uid);
        args.putString("referrer", referrer);
        dialog.setArguments(args);
        return dialog;
    }

    private void trackShopVisit(String uid, String fragment, String referrer) {
        final Context       context = getContext();
        // Skipped once the fragment is no longer attached to a context.
        if (context == null) {
            return;                                                                             //Abort visit tracking
        }

        Analytics.getInstance(context)
                 .trackShopVisit(
                        uid,
                        fragment,
                        referrer,
                        couponCode);
    }

    /**
     * Called when a purchase failed to complete.
     *
     * @param sku       Identifies the product.
     * @param errorMsg  User message explaining the error.
     */
    @Override
    public void onError(
            String sku,
            String errorMsg) {
        final WebView   view;
        // Reports only while the view exists, the sku is non-empty and billing is available; the
        // sku is turned back into the page's UID form.
        if (((view = webView) != null)               &&
             !Strings.isNullOrEmpty(sku)             &&
              billingManager != null) {
            // Locale.US keeps the %d coin balance in ASCII digits for the page script.
            final String userMsg = String.format(
                    Locale.US,
                    "purchaseFailed('%s', '%s', '%d')",
                    Catalogue.aliasToUid(sku),
                    errorMsg,
                    billingManager.getCoinBalance());

            view.evaluateJavascript(userMsg, null);
        }
    }

    /**
     * Called when a purchase completes.
     *
     * @param sku      Identifies the product.
     * @param details  Purchase details.
     */
    @Override
    public void onPurchaseComplete(
            String sku,
            Transaction details) {
        final WebView   view;
        if (((view = webView) != null)               &&
             !Strings.isNullOrEmpty(sku)) {
            // Sends the UID and the current coin balance, so the page can update ownership and the
            // coin display together.
            view.evaluateJavascript(
                    "purchaseSucceeded('" + Catalogue.aliasToUid(sku) + "', '" + billingManager.getCoinBalance() + "')",
                    null);
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        final FragmentActivity  activity = requireActivity();

        // The cast throws ClassCastException at creation if the host activity does not implement
        // ShopListener.
        shopListener = (ShopListener) activity;                                                 //Has to be a ShopListener
        entitlements = EntitlementManager.getInstance(activity);
        billingManager = BillingManager.getInstance(activity);
        // Paired with removeListener in onDestroy.
        billingManager.addListener(this);
        musicManager = MusicManager.getInstance(activity);
    }

    @Override
    public View onCreateView(
            LayoutInflater layoutInflater,
            ViewGroup container,
            Bundle savedState) {
        // Only a normal-style dialog has its title bar removed; the feature has to be requested
        // before any content is set.
        if (getStyle() == STYLE_NORMAL) {
            final Dialog    dialog = getDialogOrThrow();

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        final ViewGroup         root = (ViewGroup) layoutInflater.inflate(
                R.layout.fragment_dlg_shop,
                container,
                false);

        bindViews(root);
        // Clearing with true also drops disk-cached files, so each opening fetches the shop page
        // afresh.
        webView.clearCache(true);

        final WebSettings       settings = webView.getSettings();

        //
        //
        // Inject our functionality and customise the web view.
        //
        //
        settings.setAllowFileAccess(true);
        // JavaScript has to be on for the page to call the interface added next.
        settings.setJavaScriptEnabled(true);
        // Exposes ShopJsInterface's annotated methods to page scripts under the name
        // androidInterface.
        webView.addJavascriptInterface(new ShopJsInterface(), "androidInterface");
        // Fixed at 100% so the system font scale does not resize the page text.
        settings.setTextZoom(100);

        //
        //
        // Work out the options passed to the page.
        //
        //
        final Bundle            args = getDialogArgs();
        // Each argument reads as an empty string when absent.
        referrer = args.getString("referrer", "");
        couponCode = args.getString("couponCode", "");

        final String  uid       = args.getString("directLoadUid", "");
        final String  section   = args.getString("shopCategory", "");

        final long    now =  System.currentTimeMillis();
        final long    firstUseDateMs = prefs.getLong("pFirstUsed", now);            //Get user's installation date and visits to the shop.
        // Whole days since first use, truncated: a first use 60 hours ago gives 2, and with no
        // stored date the default of now gives 0.
        final int     daysInstalled  = (int) ((now - firstUseDateMs) / 86_400_000L);
        final int     packsBought    = prefs.getInt("pPuzzlesBought", 0);
        // Counts this visit: a stored 4 makes this the 5th, and the new total is saved once the
        // page load starts.
        final int     visitToDate    = prefs.getInt("pShopVisits", 0) + 1;
        final Platform store         = AppConfig.store;
        // Falls back to the configured store's name when no install market was stored.
        final String  installedFrom  = prefs.getString("pInstallMarket", store.name());
        final TcfConsent.AdsStatus consentStatus = consentManager.getServingStatus();
        // consentGranted is true for any serving status other than cannot-request.
        shopParams =
                new StringBuilder()
                                .append("market=")
                                .append(store.getStoreName())
                                .append("&billingMarket=")
                                .append(Strings.toCamelCase(installedFrom, false))
                                .append("&accountId=")
                                .append(prefs.getString("pAcId", ""))
                                .append("&coinsAvailable=")
                                .append(billingManager.getCoinBalance())
                                .append("&coinsSpent=")
                                .append(prefs.getInt("pCoinsSpend", 0))
                                .append("&appName=")
                                .append(AppConfig.game.name())
                                .append("&debug=false")
                                .append("&fromApp=true&language=")
                                .append(AppConfig.language)
                                .append("&directLoadUid=")
                                .append(uid)
                                .append("&versionCode=140")
                                .append("&testingServer=false")
                                .append("&daysOwned=")
                                .append(daysInstalled)
                                .append("&packsPurchased=")
                                .append(packsBought)
                                .append("&shopVisits=")
                                .append(visitToDate)
                                .append("&theme=")
                                .append(theme.name)
                                .append("&shopCategory=")
                                .append(section)
                                .append("&consentGranted=")
                                .append(!consentStatus.isCannotRequest())
                                .toString();
        // The view client keeps shop pages inside the view and routes failures to the error page;
        // the chrome client logs the page's console output.
        webView.setWebViewClient(new ShopWebViewClient());
        webView.setWebChromeClient(new ShopWebChromeClient());

        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(false);
        webView.setScrollbarFadingEnabled(false);
        // The options are not in this URL; the page gets them only by calling getOptions.
        webView.loadUrl("https://www.puzzleshop.example/shop-v4/gallery.html");
        prefs.edit().putInt("pShopVisits", visitToDate).apply();
        trackShopVisit(uid, section, referrer);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops billing callbacks reaching this fragment after it is destroyed.
        billingManager.removeListener(this);

        final WebView           view = webView;
        if (view != null) {
            // Detaches the view from its parent before destroy(), then nulls the field so onError,
            // onPurchaseComplete and loadErrorPage find null and do nothing.
            ViewGeometry.removeFromParent(view);
            view.destroy();
            webView = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onPause() {
        // Detach, destroy, then null, so a repeated pause finds nothing left to destroy; onResume
        // builds a new one.
        OverlayManager.detach(requireActivity(), adController);
        final OverlayView   overlayView = adController;
        if (overlayView != null) {
            overlayView.destroy();
            adController = null;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new overlay on the dialog's container each resume, attached for both the progress and
        // the user-info overlays.
        adController = new OverlayView((FrameLayout) getDialogOrThrow().findViewById(R.id.container));
        OverlayManager.attach(requireActivity(), adController, OverlayManager.OverlayType.PROGRESS);
        OverlayManager.attach(requireActivity(), adController, OverlayManager.OverlayType.USER_INFO);
    }

    /**
     * Methods exposed to the shop page's JavaScript.
     */
    private class ShopJsInterface {

        /**
         * Closes the active page, thereby closing the dialog.
         */
        @JavascriptInterface
        public void closePage(String ignored) {
            // Closes the dialog; the argument is not used.
            dismiss();
        }

        /**
         * Downloads a free puzzle.
         *
         * @param uid   Puzzle UID as a JSON string.
         * @param ed    A number passed on as a long.
         */
        @JavascriptInterface
        public void downloadFree(
                String  uid,
                String  ed) {
            // Any failure, such as ed "abc" raising NumberFormatException or an exception from the
            // listener, is logged and dropped, and the page gets nothing back.
            try {
                shopListener.onDownloadFree(
                        Catalogue.uidToAlias(uid),
                        Long.parseLong(ed),
                        referrer,
                        couponCode);
            } catch (Exception ex) {
                Log.e(
                        "DlgShopV4:JsInterface",
                        String.format(
                                Locale.ENGLISH,
                                "downloadFree: Invalid parameters provided - %s",
                                ex.getMessage()));
            }
        }

        /**
         * Provides the caller with all available options.
         *
         * @return The options query string followed by the owned puzzle UIDs.
         */
        @JavascriptInterface
        public String getOptions() {
            // Serialized at each call, so the list includes purchases made since the page loaded.
            final String            ownedPuzzleUids = entitlements.serialize();
            return shopParams + "&ownedPuzzleUids=" + ownedPuzzleUids;
        }

        /**
         * Provides the price of the requested object.
         *
         * @param  uid  The puzzle's UID as a JSON string.
         * @param  iap  The price kind, as an integer.
         *
         * @return `uid`, `iap` and the price separated by the string "!!"; otherwise
         *         the string "failed".
         */
        @JavascriptInterface
        public String getPrice(
                String  uid,
                String  iap) {
            final PriceCache        productCache = PriceCache.getInstance();
            try {
                // Per the doc comment, uid "a" with iap "3" yields "a!!3!!" followed by the cached
                // price; any exception returns "failed" instead of reaching the page.
                return Strings.join(
                        "!!",
                        uid,
                        iap,
                        productCache.getPrice(
                                Catalogue.uidToAlias(uid),
                                Integer.parseInt(iap)));
            } catch (Exception ex) {
                Log.e(
                        "DlgShopV4:JsInterface",
                        String.format(
                                Locale.ENGLISH,
                                "getPrice: Invalid parameters provided - %s",
                                ex.getMessage()));
            }

            return "failed";
        }

        /**
         * Performs a purchase.
         *
         * @param  uid   Puzzle UID as a JSON string.
         * @param  iap   Passed on as a long.
         * @param  type  Puzzle type.
         * @param  cols  Number of columns.
         */
        @JavascriptInterface
        public void purchase(
                String  uid,
                String  iap,
                String  type,
                String  cols) {
            try {
                // uid is converted to its alias, iap parsed as a long, type and cols as ints; a
                // bad value in any of them aborts the whole call.
                shopListener.onPurchase(
                        Catalogue.uidToAlias(uid),
                        Long.parseLong(iap),
                        Integer.parseInt(type),
                        Integer.parseInt(cols),
                        referrer,
                        couponCode);
            } catch (Exception ex) {
                Log.e(
                        "DlgShopV4:JsInterface",
                        String.format(
                                Locale.ENGLISH,
                                "purchase: Invalid parameters provided - %s",
                                ex.getMessage()));
            }
        }

        /**
         * Removes a puzzle.
         *
         * @param uid   Puzzle UID.
         */
        @JavascriptInterface
        public void remove(String uid) {
            try {
                // Unlike downloadFree and purchase, the uid is passed on without uidToAlias
                // conversion.
                shopListener.onRemove(uid);
            } catch (Exception ex) {
                Log.e(
                        "DlgShopV4:JsInterface",
                        String.format(
                                Locale.ENGLISH,
                                "remove: Invalid parameters provided - %s",
                                ex.getMessage()));
            }
        }

        /**
         * Restores a previous purchase.
         *
         * @param uid   Puzzle UID.
         * @param iap   Passed on as a long.
         */
        @JavascriptInterface
        public void restore(
                String  uid,
                String  iap) {
            try {
                // The uid is likewise passed on unconverted; only iap is parsed.
                shopListener.onRestore(
                        uid,
                        Long.parseLong(iap));
            } catch (Exception ex) {
                Log.e(
                        "DlgShopV4:JsInterface",
                        String.format(
                                Locale.ENGLISH,
                                "restore: Invalid parameters provided - %s",
                                ex.getMessage()));
            }
        }
    }

    /**
     * This class is used to load the shop's web page and helps to redirect the user
     * to a generic error page if we can't load the shop's web page.
     */
    class ShopWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Hides the spinner after every finished load, including the error page.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Every error reported through this overload replaces the page with the error page.
            loadErrorPage();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Checked before isShopPage, so even a shop URL containing web_error leads to the
            // local error page.
            if (url.contains("web_error")) {
                loadErrorPage();
                return false;                                                                       // Allow the web view to redirect
            } else if (isShopPage(url)) {
                return false;                                                                       // Allow the web view to handle
            } else {
                try {                                                                               // Open in an external app
                    // Other links go to whatever app handles ACTION_VIEW; if none does, the
                    // exception from startActivity is swallowed and the click is still consumed.
                    final Intent    i = new Intent(Intent.ACTION_VIEW);

                    i.setData(Uri.parse(url));
                    startActivity(i);
                } catch (Exception ex) {
                }
                return true;                                                                        // Capture and handle click
            }
        }

        /**
         * Tells whether the URL is one of the shop's own pages.
         */
        private boolean isShopPage(String url) {
            final Uri       uri = Uri.parse(url);
            final String    host = uri.getHost();
            final String    path = uri.getPath();
            // Requires the https scheme and both a host and a path; lacking any of them means not
            // a shop page.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || (host == null) || (path == null)) {
                return false;
            }

            // Lower-casing makes the host check case-insensitive, and the leading dot in endsWith
            // admits only true subdomains, not a host that merely ends with the same letters; the
            // path must then start with /shop-v, so /shop-v4/gallery.html passes and /help does
            // not.
            final String    lowerHost = host.toLowerCase(Locale.ROOT);
            return (lowerHost.equals("puzzleshop.example") || lowerHost.endsWith(".puzzleshop.example")) &&
                   path.startsWith("/shop-v");
        }

        /**
         * Attempts to load the application's downloaded web error page and otherwise
         * loads the asset's error page.
         */
        private void loadErrorPage() {
            final WebView   view;
            // Nothing to load into once the view has been destroyed.
            if ((view = webView) == null) {
                return;
            }

            String          url;
            final ApplicationBase application = ApplicationBase.getInstance();

            // Prefers a downloaded web_error.html under the Resources directory; a missing
            // application instance, directory or file each fall back to the error page bundled in
            // the app's assets.
            if (application != null) {
                final File             resourceDir = FileUtils.getDirectory(application, "Resources");

                if (resourceDir != null) {
                    final File webPage = new File(
                            resourceDir,
                            "webpages/web_error.html");

                    if (webPage.exists()) {
                        url = "file://" + webPage.getAbsolutePath();
                    } else {
                        url = "file:///android_asset/web_error.html";
                    }
                } else {
                    url = "file:///android_asset/web_error.html";
                }
            } else {
                url = "file:///android_asset/web_error.html";
            }

            // The same query is appended to whichever page was chosen.
            view.loadUrl(url + "?closeButtonRequired=true&os=android&versionCode=140");
        }
    }

    /**
     * Logs the page's console messages.
     */
    static class ShopWebChromeClient extends WebChromeClient {

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.d("DlgShopV4", "onConsoleMessage: " + consoleMessage.message());
            // Returning true marks the message as handled, so this debug log is its only record.
            return true;
        }
    }
}
