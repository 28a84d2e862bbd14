package com.syvorio.jigsawgenius;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.GameServer;

/**
 * The host's part for runs of the ads and the music: the music players the app creates, the
 * server's shapes pack installed as the sync installs it, and the puzzle screen started as the
 * selector starts it for a player who has seen its tips.
 */
final class AdsRun {
    private AdsRun() {
    }

    /**
     * Each music player the app creates from now on is added to the list; the track lasts ten
     * minutes. The app's music manager is built by its start (FreshStartApplication).
     */
    static void watchMusic(List<MediaPlayer> players) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** The server's shapes pack, zipped as the server serves it and imported as the sync does. */
    static PuzzlePack installPack(Context context) throws Exception {
        Catalogue.preload(context);
        for (int i = 0; i < 200 && Catalogue.instance == null; i++) Thread.sleep(25);
        File dir = new File(context.getFilesDir(), "ThemePacks");
        dir.mkdirs();
        File zipFile = new File(dir, "shapes-1.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : new File(GameServer.CONTENT, "theme-packs/shapes-1").listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
            }
        }
        PuzzlePackCollection.getInstance(context).importPack("shapes_1", zipFile);
        return PuzzlePackCollection.getInstance(context).getPack("shapes_1");
    }

    /**
     * Consent as a form stores it (GDPR not applying: no restrictions), first use the given
     * minutes ago, the tips of the puzzle screen and the end dialog seen, and the puzzle screen
     * started on the pack's first picture.
     */
    static ActivityController<ActivityJigsaw> startPuzzle(Context context, PuzzlePack pack, int minutesSinceFirstUse) {
        SharedPreferences prefs = PreferenceDefaults.getPreferences(context);
        prefs.edit()
                .putInt("IABTCF_gdprApplies", 0)
                .putLong("pFirstUsed", System.currentTimeMillis() - minutesSinceFirstUse * 60000L)
                .putString("jsPuzzlePack", pack.toJsonWithClass().toString())
                .putInt("jsPictureNumber", 0)
                .commit();
        context.getSharedPreferences("Tutorials", Context.MODE_PRIVATE).edit()
                .putInt("ActivityJigsaw.firstAppearance.shown", 1)
                .putInt("ActivityJigsaw.explainRotation.shown", 1)
                .putInt("ActivityJigsaw.explainZoom.shown", 1)
                .putInt("ActivityJigsaw.explainMenu.shown", 1)
                .putInt("DlgPuzzleEnd.firstAppearance.shown", 1)
                .commit();
        return Robolectric.buildActivity(ActivityJigsaw.class).setup().visible();
    }
}
