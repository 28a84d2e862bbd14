package com.syvorio.jigsawgenius;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.List;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part for runs of the ads and the music: the music players the app creates, and the
 * puzzle screen started for a player whose consent and first use the ads read.
 */
public final class AdsRun {
    private AdsRun() {
    }

    /**
     * Each music player the app creates from now on is added to the list; the track lasts ten
     * minutes. The app's music manager is built by its start (FreshStartApplication).
     */
    public static void watchMusic(List<MediaPlayer> players) {
        // Each track reports 600000 ms, which is ten minutes, so the music never ends during a
        // run.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // The list grows with every player created after this call. Players created earlier are
        // not added.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /**
     * Consent as a form stores it (GDPR not applying: no restrictions), first use the given
     * minutes ago, the end dialog's tip seen, and the puzzle screen started as the selector starts
     * it on the pack's first picture (AppRun.startPuzzle, the default shape and size).
     */
    static ActivityController<ActivityJigsaw> startPuzzle(Context context, PuzzlePack pack, int minutesSinceFirstUse) {
        // The long literal keeps the product in long arithmetic: 60 minutes gives 3,600,000 ms
        // before now.
        PreferenceDefaults.getPreferences(context).edit()
                .putInt("IABTCF_gdprApplies", 0)
                .putLong("pFirstUsed", System.currentTimeMillis() - minutesSinceFirstUse * 60000L)
                .commit();
        // This starts size 0, no rotation and edges only, with the end dialog's first tip marked
        // seen.
        return AppRun.startPuzzle(context, pack, 0, false, true, "DlgPuzzleEnd.firstAppearance");
    }
}
