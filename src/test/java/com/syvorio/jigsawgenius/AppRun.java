package com.syvorio.jigsawgenius;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.util.NetUtils;
import server.GameServer;

/**
 * The host's part for runs of the app under Robolectric: the game server's stand-in on loopback,
 * the process start, the main looper's clock, the activities the app starts and its screens.
 */
public final class AppRun {
    private AppRun() {
    }

    /** Starts the server's stand-in and points the app's server setting at it. */
    public static GameServer startServer() throws IOException {
        GameServer server = new GameServer();
        server.start();
        System.setProperty(NetUtils.SERVER_SETTING, server.getBaseUrl());
        return server;
    }

    public static void stopServer(GameServer server) {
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
        return (intent == null) ? null : start(intent);
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Runs the main looper, half a second of its clock each 50 ms of real time, until done or for
     * at most the given seconds; background threads (downloads, work) run meanwhile.
     */
    public static boolean runUntil(BooleanSupplier done, int seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        return done.getAsBoolean();
    }

    /**
     * Draws the activity's window and the dialogs shown over it into target/screens/NAME.png.
     * Real pixels need @GraphicsMode(NATIVE) on the caller.
     */
    public static File saveScreen(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View decor = dialog.getWindow().getDecorView();
                int save = canvas.save();
                canvas.translate((bitmap.getWidth() - decor.getWidth()) / 2f, (bitmap.getHeight() - decor.getHeight()) / 2f);
                decor.draw(canvas);
                canvas.restoreToCount(save);
            }
        }
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
