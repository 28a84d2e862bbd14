/*
 * Starts the puzzle screen for the first picture of an installed pack with music playing, then
 * works the puzzle menu. The settings dialog turns music and sound off and flips the handedness,
 * and the theme dialog picks the second theme. Each change is checked where the puzzle screen
 * shows it: the music stops, SoundManager reports sound off, the side panel moves to the top left,
 * and the panel background takes the new theme's control colour. playing() reads the first player
 * recorded through AdsRun.watchMusic.
 */
package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
        AppRun.chooseFromPuzzleMenu(activity, titleRes);
        // The menu's dialog is looked up under the tag "dialog". If no such fragment exists the
        // cast leads to a NullPointerException, and if its view is not yet created requireView
        // throws.
        return ((BaseDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).requireView();
    }

    @Test
    public void settingsTakeEffectInThePuzzleAndTheChosenThemeRecoloursIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AdsRun.watchMusic(players);
        AppRun.startProcess();
        // the server's shapes pack, installed as the sync does; the puzzle started as the selector
        // starts it, the screens' tips seen
        PuzzlePack pack = AppRun.installPack(context);
        ActivityJigsaw activity = AppRun.startPuzzle(context, pack, 0, false, true, "DlgThemes.firstAppearance").get();
        assertTrue(AppRun.runUntil(this::playing, 10));

        View settings = chooseFromMenu(activity, R.string.prompt_settings);
        settings.findViewById(R.id.gMusicRequired).performClick();
        settings.findViewById(R.id.gSoundRequired).performClick();
        settings.findViewById(R.id.gRightHanded).performClick();
        settings.findViewById(R.id.gdOkButton).performClick();
        // Lets posted work run for the whole limit of 2 before the music, sound and layout are
        // checked.
        AppRun.runUntil(() -> false, 2);
        assertTrue(AppRun.runUntil(() -> !playing(), 5));
        assertFalse(SoundManager.isSoundEnabled());
        assertEquals(Gravity.TOP | Gravity.LEFT,
                ((FrameLayout.LayoutParams) activity.findViewById(R.id.side_panel).getLayoutParams()).gravity);

        RecyclerView themes = chooseFromMenu(activity, R.string.prompt_change_theme).findViewById(R.id.themeList);
        // Position 1 is the second swatch in the list, and the preference check shows that its
        // theme is saved as night.
        themes.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.themeSwatch).performClick();
        AppRun.runUntil(() -> false, 1);
        assertEquals("night", PreferenceDefaults.getPreferences(context).getString("pThemeName", ""));
        assertEquals(ThemeManager.getCurrentThemeFor(activity).gameStyle.controlBackground,
                ((ColorDrawable) activity.findViewById(R.id.side_panel_background).getBackground()).getColor());
    }
}
