package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.util.FileUtils;
import server.GameServer;

/** The puzzle menu's settings and theme choices, as the puzzle screen reads them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = FreshStartApplication.class, qualifiers = "w731dp-h411dp-land-xhdpi")
public class SettingsAndThemeTest {
    private final List<MediaPlayer> players = new ArrayList<>();

    private boolean playing() {
        return !players.isEmpty() && players.get(0).isPlaying();
    }

    private static View chooseFromMenu(ActivityJigsaw activity, int titleRes) throws Exception {
        activity.findViewById(R.id.menu_button).performClick();
        AppRun.runUntil(() -> false, 1);
        ViewGroup content = activity.findViewById(android.R.id.content);
        ArrayList<View> rows = new ArrayList<>();
        content.findViewsWithText(rows, activity.getString(titleRes), View.FIND_VIEWS_WITH_TEXT);
        if (rows.isEmpty()) {
            content.findViewsWithText(rows, activity.getString(R.string.prompt_more), View.FIND_VIEWS_WITH_TEXT);
            ((View) rows.get(0).getParent()).performClick();
            AppRun.runUntil(() -> false, 1);
            content.findViewsWithText(rows, activity.getString(titleRes), View.FIND_VIEWS_WITH_TEXT);
        }
        ((View) rows.get(rows.size() - 1).getParent()).performClick();
        AppRun.runUntil(() -> false, 1);
        return ((BaseDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).requireView();
    }

    @Test
    public void settingsTakeEffectInThePuzzleAndTheChosenThemeRecoloursIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AppRun.startProcess();
        // the server's shapes pack, zipped as the server serves it and imported as the sync does
        File zipFile = new File(FileUtils.getDirectory(context, "ThemePacks"), "shapes-1.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : new File(GameServer.CONTENT, "theme-packs/shapes-1").listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
            }
        }
        PuzzlePackCollection.getInstance(context).importPack("shapes_1", zipFile);
        // what the selector writes before it starts the puzzle; the screens' tips seen
        PreferenceDefaults.getPreferences(context).edit()
                .putString("jsPuzzlePack", PuzzlePackCollection.getInstance(context).getPack("shapes_1").toJsonWithClass().toString())
                .putInt("jsPictureNumber", 0).commit();
        context.getSharedPreferences("Tutorials", Context.MODE_PRIVATE).edit()
                .putInt("ActivityJigsaw.firstAppearance.shown", 1).putInt("ActivityJigsaw.explainRotation.shown", 1)
                .putInt("ActivityJigsaw.explainZoom.shown", 1).putInt("ActivityJigsaw.explainMenu.shown", 1)
                .putInt("DlgThemes.firstAppearance.shown", 1).commit();
        ActivityJigsaw activity = Robolectric.buildActivity(ActivityJigsaw.class).setup().visible().get();
        assertTrue(AppRun.runUntil(this::playing, 10));

        View settings = chooseFromMenu(activity, R.string.prompt_settings);
        settings.findViewById(R.id.gMusicRequired).performClick();
        settings.findViewById(R.id.gSoundRequired).performClick();
        settings.findViewById(R.id.gRightHanded).performClick();
        settings.findViewById(R.id.gdOkButton).performClick();
        AppRun.runUntil(() -> false, 2);
        assertTrue(AppRun.runUntil(() -> !playing(), 5));
        assertFalse(SoundManager.isSoundEnabled());
        assertEquals(Gravity.TOP | Gravity.LEFT,
                ((FrameLayout.LayoutParams) activity.findViewById(R.id.side_panel).getLayoutParams()).gravity);

        RecyclerView themes = chooseFromMenu(activity, R.string.prompt_change_theme).findViewById(R.id.themeList);
        themes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.themeSwatch).performClick();
        AppRun.runUntil(() -> false, 1);
        assertEquals("night", PreferenceDefaults.getPreferences(context).getString("pThemeName", ""));
        assertEquals(ThemeManager.getCurrentThemeFor(activity).gameStyle.controlBackground,
                ((ColorDrawable) activity.findViewById(R.id.side_panel_background).getBackground()).getColor());
    }
}
