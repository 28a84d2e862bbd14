package com.syvorio.jigsawgenius;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.util.NetUtils;
import server.GameServer;

/**
 * The host's part for runs of the app under Robolectric: the game server's stand-in on loopback,
 * the process start, the main looper's clock, the activities the app starts and its screens, and
 * the puzzle screen over the server's shapes pack.
 */
public final class AppRun {
    private AppRun() {
    }

    /** Starts the server's stand-in and points the app's server setting at it. */
    public static GameServer startServer() throws IOException {
        GameServer server = new GameServer();
        server.start();
        // The app reads its server from this system property. stopServer clears it so no later
        // test inherits it.
        System.setProperty(NetUtils.SERVER_SETTING, server.getBaseUrl());
        return server;
    }

    public static void stopServer(GameServer server) {
        // The property is cleared even when the server is null, so a failed setup leaves nothing
        // behind.
        System.clearProperty(NetUtils.SERVER_SETTING);
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Android creates the manifest's providers when the process starts; Robolectric creates one
     * when it is asked for. ProcessLifecycleOwner's initializer is the one the app needs.
     */
    public static void startProcess() {
        // Acquiring the client creates the provider. Closing the client does not undo that.
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.syvorio.jigsawgenius.lifecycle-process").close();
    }

    /** The manifest's launcher activity, created, started and resumed. */
    public static Activity launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return start(intent);
    }

    /** The activity that the given one started last, as the system would start it, or null. */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity consumes the intent, so a second call on the same activity gives
        // an earlier intent or null.
        return (intent == null) ? null : start(intent);
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name a component. asSubclass throws if the class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the main looper, half a second of its clock each 50 ms of real time, until done or for
     * at most the given seconds; background threads (downloads, work) run meanwhile.
     */
    public static boolean runUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        // The deadline is in real time, not looper time, so background threads get the whole span.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(50);
            // Each round advances the looper ten times faster than real time: runUntil(..., 1)
            // moves its clock up to about ten seconds.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        // This is checked once more, so a condition met in the last round still returns true.
        return done.getAsBoolean();
    }

    /**
     * Draws the activity's window and the dialogs shown over it into target/screens/NAME.png.
     * Real pixels need @GraphicsMode(NATIVE) on the caller.
     */
    public static File saveScreen(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A window not yet laid out has size 0. createBitmap throws for 0, so the size is at least
        // 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View decor = dialog.getWindow().getDecorView();
                int save = canvas.save();
                // Dialogs are drawn centred. An 822 px wide screen (411dp at xhdpi) with a 700 px
                // dialog gives an offset of 61.
                canvas.translate((bitmap.getWidth() - decor.getWidth()) / 2f, (bitmap.getHeight() - decor.getHeight()) / 2f);
                decor.draw(canvas);
                // Restoring puts the origin back, so the next dialog's offset is not added to this
                // one.
                canvas.restoreToCount(save);
            }
        }
        // The path is relative to the working directory of the test run.
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The server's shapes pack, zipped as the server serves it and imported as the sync installs
     * it (after the catalogue, if the process has none yet); null if the import fails.
     */
    public static PuzzlePack installPack(Context context) throws Exception {
        if (Catalogue.instance == null) {
            Catalogue.preload(context);
            // This waits at most 200 × 25 ms, which is five seconds, for the background preload.
            // It is not asserted.
            for (int i = 0; i < 200 && Catalogue.instance == null; i++) Thread.sleep(25);
        }
        File dir = new File(context.getFilesDir(), "ThemePacks");
        dir.mkdirs();
        // Each call overwrites the same zip.
        File zipFile = new File(dir, "shapes-1.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // The server's pack folder is copied whole, manifest included.
            for (File file : new File(GameServer.CONTENT, "theme-packs/shapes-1").listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
            }
        }
        PuzzlePackCollection packs = PuzzlePackCollection.getInstance(context);
        return packs.importPack("shapes_1", zipFile) ? packs.getPack("shapes_1") : null;
    }

    /**
     * The puzzle screen, created and shown, as the selector starts it on the pack's first picture
     * after ShapeSizeDialog has written the first shape in the given size with the given options,
     * for a returning player who has seen the screen's tips and the other tips named
     * ("Screen.key").
     */
    public static ActivityController<ActivityJigsaw> startPuzzle(Context context, PuzzlePack pack, int size,
            boolean rotation, boolean edgesOnly, String... otherTipsSeen) {
        PreferenceDefaults.getPreferences(context).edit()
                .putString("jsPuzzlePack", pack.toJsonWithClass().toString())
                .putInt("jsPictureNumber", 0)
                .putInt("jsShapeNumber", 0).putInt("jsSizeNumber", size)
                .putBoolean("jsRotationSupport", rotation).putBoolean("jsOvalSelected", false)
                .putBoolean("pEdgesSelected", edgesOnly)
                .commit();
        SharedPreferences.Editor tips = context.getSharedPreferences("Tutorials", Context.MODE_PRIVATE).edit();
        // The puzzle screen's own tips are marked seen, so none of them covers the game.
        for (String key : new String[] {"firstAppearance", "explainRotation", "explainZoom", "explainMenu", "explainFilter"}) {
            tips.putInt("ActivityJigsaw." + key + ".shown", 1);
        }
        for (String key : otherTipsSeen) {
            // Names come as "Screen.key", and ".shown" is added here.
            tips.putInt(key + ".shown", 1);
        }
        tips.commit();
        return Robolectric.buildActivity(ActivityJigsaw.class).setup().visible();
    }

    /** Opens the puzzle screen's piece menu and chooses the item titled titleRes, behind "more" if need be. */
    public static void chooseFromPuzzleMenu(Activity activity, int titleRes) throws Exception {
        activity.findViewById(R.id.menu_button).performClick();
        runUntil(() -> false, 1);
        ViewGroup content = activity.findViewById(android.R.id.content);
        ArrayList<View> rows = new ArrayList<>();
        // The search finds the row's text view, so the click goes to its parent, the row itself.
        content.findViewsWithText(rows, activity.getString(titleRes), View.FIND_VIEWS_WITH_TEXT);
        if (rows.isEmpty()) {
            // If neither the title nor "more" is found, rows.get(0) throws.
            content.findViewsWithText(rows, activity.getString(R.string.prompt_more), View.FIND_VIEWS_WITH_TEXT);
            ((View) rows.get(0).getParent()).performClick();
            runUntil(() -> false, 1);
            rows.clear();
            content.findViewsWithText(rows, activity.getString(titleRes), View.FIND_VIEWS_WITH_TEXT);
        }
        ((View) rows.get(0).getParent()).performClick();
        runUntil(() -> false, 1);
    }
}
