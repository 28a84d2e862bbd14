/*
 * Serves as the process-wide Android application object. Its constructor publishes the instance
 * for static access. onCreate loads preferences with defaults, starts theme and cutter setup on a
 * separate thread, seeds first-run state, runs the numbered upgrade steps, then wires up the data,
 * billing and music managers. It also watches the process lifecycle to record usage as the app
 * enters and leaves the foreground, gives WorkManager its configuration, and turns completed
 * purchases into analytics properties. The stored pVersionCode preference links the first-run and
 * upgrade logic, so their call order in onCreate matters.
 */
package com.syvorio.jigsawgenius;

import startup.AppInitializer;

import analytics.Analytics;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import app.content.DataManager;
import app.content.MusicManager;
import app.util.FileUtils;

import billing.BillingImplementation;
import billing.Transaction;

import base.BaseApplication;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.syvorio.jigsawgenius.billing.BillingManager;
import com.syvorio.jigsawgenius.services.UserDataManager;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Executors;

/*
    Base Application singleton
 */
public class ApplicationBase extends BaseApplication
        implements
        DefaultLifecycleObserver,
        Configuration.Provider,
        BillingImplementation.PurchaseListener {
    /**
     * Current build's code. It is the upper bound of the upgrade loop and the value saved as
     * pVersionCode, so raising it runs every switch case between the stored code and the new one.
     */
    private final int versionCode = 140;

    /**
     * Assigned in the constructor, so getInstance returns null until the framework has constructed
     * the application.
     */
    private static ApplicationBase instance;

    /**
     * Null until onCreate assigns it; every preference-based method here, including
     * recordFirstUsed, depends on that having happened.
     */
    private SharedPreferences prefs;
    private DataManager dataManager;
    private UserDataManager userDataManager;
    private Analytics analytics;
    private BillingManager billingManager;
    private boolean legacyCutterMigrated = false;

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // ProcessLifecycleOwner calls this when the app comes to the foreground; the time is
        // recorded before tracking is switched on.
        final UsageTracker usageTracker = UsageTracker.getInstance(this);

        usageTracker.recordUsage(System.currentTimeMillis());

        usageTracker.setEnabled(true);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        // Runs when the app goes to the background; the time is recorded before tracking is
        // switched off, the same order as onStart.
        final UsageTracker usageTracker = UsageTracker.getInstance(this);

        usageTracker.recordUsage(System.currentTimeMillis());

        usageTracker.setEnabled(false);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
    }

    /**
     * Applies the changes needed for each version since the last recorded one.
     */
    private void postUpgradeChanges() {
        // Defaulting to versionCode when the key is absent makes a fresh install skip every step:
        // with prevCode 140 the loop starts at 141 and never runs.
        int prevCode = prefs.getInt("pVersionCode", versionCode);

        // Also true after a downgrade, when prevCode exceeds versionCode; the message is logged
        // but the loop below runs no step.
        if (versionCode != prevCode) {
            final String message = getString(R.string.upgradedVersion, "14.9");

            Notifier.getInstance(this).log(Notifier.UserEvent.Severity.INFO, message);
        }

        // Replays each version after the stored code, in ascending order. An install stored at 40
        // runs cases 41, 43, 54, 78, 81, 108 and 138 in that order, and numbers without a case do
        // nothing.
        for (int version = prevCode + 1; version <= versionCode; version++) {
            // All case blocks share one scope, so each case's local variables need distinct names.
            switch (version) {
                case 14:
                    // Move theme pack files into the ThemePacks directory.
                    File directory = FileUtils.getDirectory(this, null);

                    if (directory != null) {
                        File targetDir = new File(directory, "ThemePacks");
                        targetDir.mkdirs();
                        File sourceDir = new File(directory, Environment.DIRECTORY_DOWNLOADS);

                        // Uses the Downloads subfolder only when it is a directory holding
                        // catalogue.json; otherwise files are taken from the base directory
                        // itself.
                        if (!sourceDir.isDirectory() || !new File(sourceDir, "catalogue.json").exists()) {
                            sourceDir = directory;
                        }

                        // listFiles returns null when the path is not a readable directory, hence
                        // the check below.
                        File[] files = sourceDir.listFiles();

                        if (files != null) {
                            for (File file : files) {
                                final String name = file.getName();

                                // Only catalogue.json and .zip files move; subfolders and other
                                // files stay. A failed rename is logged and the loop goes on to
                                // the next file.
                                if (file.isFile() && (name.equals("catalogue.json") || name.endsWith(".zip"))) {
                                    if (!file.renameTo(new File(targetDir, name))) {
                                        Log.e("ApplicationBase", "postUpgradeChanges: failed to move " + name);
                                    }
                                }
                            }
                        }
                    } else {
                        Log.e("ApplicationBase", "postUpgradeChanges: Create of Theme Pack Directory failed.");
                    }
                    break;
                case 35:
                    // Transfer old 'Message of the Day' keys to new storage.
                    SharedPreferences oldPrefs = getSharedPreferences("MotdPreferences", Context.MODE_PRIVATE);
                    SharedPreferences newPrefs = getSharedPreferences("MotdNewPrefs", Context.MODE_PRIVATE);
                    // Every migrated key gets this same value, the current time in milliseconds, a
                    // pipe and 1; the old values are discarded.
                    final String value = new Date().getTime() + "|" + "1";
                    Map<String, ?> oldPrefsMap = oldPrefs.getAll();
                    SharedPreferences.Editor editor = newPrefs.edit();

                    for (String oldKey : oldPrefsMap.keySet()) {
                        editor.putString(oldKey, value);
                    }

                    editor.apply();
                    // The old store is cleared only after the new values are queued, and getAll
                    // has already returned its contents.
                    oldPrefs.edit().clear().apply();
                    break;
                case 41:
                    File themePacks = FileUtils.getDirectory(this, "ThemePacks");

                    // Logs only when a file was actually deleted; a missing file or directory is
                    // silent.
                    if ((themePacks != null) && new File(themePacks, "catalogue.json").delete()) {
                        Log.i("ApplicationBase", "postUpgradeChanges: deleted legacy catalogue.json file");
                    }
                    break;
                case 43:
                    // Drops every entitlement whose state isPurchasedState accepts, whatever its
                    // key.
                    EntitlementManager.getInstance(this).removeMatching((s, state) -> EntitlementManager.isPurchasedState(state));
                    break;
                case 54:
                    File dataDir = FileUtils.getDirectory(this, null);
                    File legacyPath = new File(dataDir, "Legacy-cutters-v1");

                    FileUtils.deleteRecursively(legacyPath);

                    // Resets three preferences along with deleting the legacy folder;
                    // legacyCutterMigrated records that this step ran in this process.
                    prefs.edit()
                            .putInt("pTransition", 0)
                            .putBoolean("pGalleryCutter", false)
                            .putBoolean("jsOvalSelected", false)
                            .apply();

                    legacyCutterMigrated = true;
                    break;
                case 78:
                    // Remove no longer needed GDPR indication for Amazon ads
                    prefs.edit().remove("aps_gdpr_pub_pref_li").apply();

                    Log.i("ApplicationBase", "postUpgradeChanges: deleted Amazon GDPR preference");
                    break;
                case 81:
                    prefs.edit().putBoolean("pTermsOfService", true).apply();
                    Log.i("ApplicationBase", "postUpgradeChanges: confirmed Terms of Service");
                    break;
                case 108:
                    // Overwrites pAppUpgradeVersion only for installs that already have it; others
                    // get no key.
                    if (prefs.contains("pAppUpgradeVersion")) {
                        prefs.edit().putString("pAppUpgradeVersion", "11.6").apply();
                    }
                    break;
                case 138:
                    prefs.edit().putBoolean("pImmersive", true).apply();
                    break;
            }
        }

        // Read with default -1 so a fresh install, where the key is absent, gets versionCode
        // written; an install already at this code writes nothing.
        if (versionCode != prefs.getInt("pVersionCode", -1)) {
            prefs.edit().putInt("pVersionCode", versionCode).apply();
        }
    }

    private void initBackgroundServices() {
        ThemeManager.init(this);
        CutterCollection.getInstance(this);
    }

    /**
     * @param startedAt timestamp of first use.
     */
    public void recordFirstUsed(final long startedAt) {
        // 2014-01-01 UTC; earlier timestamps are ignored.
        long minimumExpectedDate = 1388534400000L;

        if (startedAt >= minimumExpectedDate) {
            // The Long.MAX_VALUE default makes the first valid call store its timestamp. Later
            // calls replace it only with an earlier one, so the stored value is the minimum seen.
            // Example: with 1500000000000 stored, a call with 1450000000000 replaces it and one
            // with 1600000000000 does nothing.
            long registeredDate = prefs.getLong("pFirstUsed", Long.MAX_VALUE);

            if (registeredDate > startedAt) {
                prefs.edit().putLong("pFirstUsed", startedAt).apply();

                // The entitlement manager and usage tracker are refreshed only when the stored
                // first-use time actually changed.
                EntitlementManager.getInstance(this).initFromFirstUsed();

                UsageTracker.getInstance(this).recordFirstUsed(startedAt);
            }
        }
    }

    /*
        On a fresh install, logs the event and sets the state of the current month's pack.
     */
    private void seedFirstRunCampaign() {
        // Relies on running before postUpgradeChanges, which writes pVersionCode; after that write
        // this branch is never taken again.
        if (!prefs.contains("pVersionCode")) {
            final String message = getString(R.string.firstTimeVersion, "14.9");

            Notifier.getInstance(this).log(Notifier.UserEvent.Severity.INFO, message);

            final Calendar calendar = Calendar.getInstance();
            final int monthIndex = calendar.get(Calendar.MONTH);
            final int yearWithCentury = calendar.get(Calendar.YEAR);

            final String[] monthNames = new String[]{
                    "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"
            };

            // Skips month indexes of 12 or more, which some calendar systems return for a
            // thirteenth month.
            if (monthIndex < monthNames.length) {
                final String month = monthNames[monthIndex];
                final int yearWithoutCentury = yearWithCentury % 100;

                // The year is not zero-padded: a YEAR ending in 07 gives 7, so January yields
                // jan7_0001.
                final String key = month + yearWithoutCentury + "_0001";

                EntitlementManager.getInstance(this).setState(key, 4);
            }
        }
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        Configuration configuration;

        // The single-thread executor makes WorkManager run its workers one at a time; messages
        // below INFO are dropped.
        configuration = new Configuration.Builder()
                .setExecutor(Executors.newSingleThreadExecutor())
                .setMinimumLoggingLevel(Log.INFO)
                .build();

        return configuration;
    }

    @Override
    public void onPurchaseComplete(String sku, Transaction transaction) {
        // Updates user properties and records the purchase.

        if (transaction.price > 0.0) {
            // A transaction priced at zero or less leaves purchaser unset.
            analytics.setUserProperty("purchaser", String.valueOf(true));
        }

        // Checked independently of price, so a free no-ads grant still sets has_ads to false.
        if (EntitlementManager.containsNoAdsKey(sku)) {
            analytics.setUserProperty("has_ads", String.valueOf(false));
        }

        // Every completed purchase is tracked, whatever the two checks above decided.
        analytics.trackPurchase(sku, transaction, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registers this object so onStart and onStop above run as the whole app enters and leaves
        // the foreground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Preferences must be loaded and defaulted before the first-run, upgrade and music steps
        // below read them.
        prefs = PreferenceDefaults.getPreferences(this);
        PreferenceDefaults.applyDefaults(prefs);

        // Theme and cutter setup run on a plain thread, alongside the rest of onCreate, which does
        // not wait for them.
        new Thread(this::initBackgroundServices).start();

        Catalogue.reload(this);

        Notifier.getInstance(this);

        analytics = Analytics.getInstance(this);

        // Must come before postUpgradeChanges, whose write of pVersionCode would hide the
        // fresh-install case.
        seedFirstRunCampaign();

        postUpgradeChanges();

        AppInitializer.init(this);

        dataManager = DataManager.getInstance(this);
        userDataManager = UserDataManager.getInstance(this);
        billingManager = BillingManager.getInstance(this);

        // Registered after analytics is assigned, so purchase callbacks find it set.
        billingManager.addListener(this);

        MusicManager manager = MusicManager.getInstance(this);
        // Pause flag 1 is set when pMusicRequired is false; a missing key counts as true, so music
        // is not paused by default.
        manager.setPauseFlag(1, !prefs.getBoolean("pMusicRequired", true));

        // Report the variant that is running
        AssetManager am = getAssets();

        // Any exception, including a missing variant.txt asset, only changes the log line to
        // Variant Unknown.
        try {
            Log.d("ApplicationBase", "Variant " + FileUtils.readStream(am.open("variant.txt")));
        } catch (Exception ignored) {
            Log.d("ApplicationBase", "Variant Unknown");
        }
    }

    public static ApplicationBase getInstance() {
        return instance;
    }

    public ApplicationBase() {
        instance = this;
    }

}
