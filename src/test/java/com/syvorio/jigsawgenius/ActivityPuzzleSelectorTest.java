/*
 * Brings a returning player from the launcher to ActivityPuzzleSelector under Robolectric, with a
 * local GameServer whose sync supplies the packs, then works the pack row and the gallery with
 * clicks. Setup accepts the terms, marks Shapes picture 0 solved, follows onboarding to the
 * selector, waits for three packs and dismisses a promo dialog if one is up. Helpers read the
 * row's names, pick a pack by name, tap gallery items by adapter position and look up the fragment
 * tagged "dialog". The tests check badges, favourites, the shop slot, and the preferences written
 * before the puzzle screen starts.
 */
package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import app.util.FileUtils;
import server.GameServer;

/**
 * The puzzle selector as a returning player reaches it from the launcher, over the packs the server
 * stand-in syncs: the pack row, the chosen pack's gallery, favourites, and opening a picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi", application = FreshStartApplication.class)
public class ActivityPuzzleSelectorTest {
    private GameServer server;
    private ActivityPuzzleSelector selector;

    @Before
    public void startToTheSelector() throws Exception {
        server = AppRun.startServer();
        AppRun.startProcess();
        // a returning player: the terms accepted, picture 0 of Shapes solved
        PreferenceDefaults.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pTermsOfService", true).commit();
        // shapes_10 in the shapes_1 preferences is picture 0's solved flag, which gives it the
        // check badge asserted later.
        RuntimeEnvironment.getApplication().getSharedPreferences("shapes_1", 0).edit()
                .putBoolean("shapes_10", true).commit();
        Activity onboarding = AppRun.launch();
        assertTrue(AppRun.runUntil(onboarding::isFinishing, 30));
        selector = (ActivityPuzzleSelector) AppRun.follow(onboarding);
        // The three packs are Favourites plus the two synced packs.
        assertTrue(AppRun.runUntil(() -> packNames().size() == 3, 20));
        // the start's due message of the day, if the bundled catalogue's welcome is still due
        if (dialog() instanceof PromoDialog) {
            // Rejecting the promo clears the "dialog" tag, so the tests that look for their own
            // dialogs start with none.
            dialog().requireView().findViewById(R.id.promo_rejection_button).performClick();
            settle();
        }
    }

    @After
    public void tearDown() {
        AppRun.stopServer(server);
    }

    private List<String> packNames() {
        ViewGroup row = selector.findViewById(R.id.pack_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Names are read from the row's TextView children in order, so an index here is also a
            // child index in choosePack.
            names.add(((TextView) row.getChildAt(i)).getText().toString());
        }
        return names;
    }

    private static void settle() throws InterruptedException {
        AppRun.runUntil(() -> false, 1);
    }

    private void choosePack(String name) throws InterruptedException {
        ViewGroup row = selector.findViewById(R.id.pack_list);
        // An unknown name gives index -1, and getChildAt then returns null.
        row.getChildAt(packNames().indexOf(name)).performClick();
        settle();
    }

    private RecyclerView gallery() {
        return selector.findViewById(R.id.frgGallery_recycler);
    }

    private View item(int position) {
        // The position must already be laid out; otherwise there is no view holder to read.
        return gallery().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The resource of the badge an item shows, or 0 without one. */
    private int badgeOf(int position) {
        ImageView badge = item(position).findViewById(R.id.adpGallery_thumbnail);
        // getCreatedFromResId comes from Robolectric's drawable shadow, so the badge is compared
        // by resource id, and a hidden badge counts as 0.
        return (badge.getVisibility() == View.VISIBLE) ? shadowOf(badge.getDrawable()).getCreatedFromResId() : 0;
    }

    /** A tap on an item off centre brings it to the centre; a tap on the centred one opens it. */
    private void open(int position) throws InterruptedException {
        item(position).performClick();
        settle();
        item(position).performClick();
        settle();
    }

    private Fragment dialog() {
        return selector.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** A pack zip the content loader installs later: the server's shapes, one picture a day. */
    private static void installDailyPack() throws Exception {
        File folder = new File(GameServer.CONTENT, "theme-packs/shapes-1");
        // Reuses the shapes pack's manifest under the uid daily_1 and the name Daily, with
        // phasedStartDate set to now, so only its first picture is unlocked today.
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(new File(folder, "manifest.json").toPath()),
                StandardCharsets.UTF_8))
                .put("UID", "daily_1").put("name", "Daily").put("phasedStartDate", System.currentTimeMillis());
        // The zip goes into the ThemePacks directory and is imported from there.
        File zipFile = new File(FileUtils.getDirectory(RuntimeEnvironment.getApplication(), "ThemePacks"), "daily-1.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
            // Only the folder's .jpg files are copied, each as a top-level entry beside
            // manifest.json.
            for (File file : folder.listFiles((dir, name) -> name.endsWith(".jpg"))) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
            }
        }
        // importPack must report success for the row to gain its fourth pack.
        assertTrue(PuzzlePackCollection.getInstance(RuntimeEnvironment.getApplication()).importPack("daily_1", zipFile));
    }

    @Test
    public void showsThePacksAndTheChosenPacksPicturesBadgesShopSlotAndFavourites() throws Exception {
        // Favourites comes first, then the synced packs in row order.
        assertEquals("[Favourites, Colours, Shapes]", packNames().toString());

        choosePack("Shapes");
        assertEquals(4, gallery().getAdapter().getItemCount());
        // Picture 0 shows the solved badge set up earlier; picture 1 shows no badge.
        assertEquals(R.drawable.ic_thumb_check, badgeOf(0));
        assertEquals(0, badgeOf(1));
        AppRun.saveScreen(selector, "ActivityPuzzleSelector_Shapes");

        // a pack that arrives later shows in the row; of its pictures only the first is unlocked
        installDailyPack();
        assertTrue(AppRun.runUntil(() -> packNames().size() == 4, 5));
        choosePack("Daily");
        assertEquals(0, badgeOf(0));
        assertEquals(R.drawable.ic_thumb_lock, badgeOf(1));
        // A locked picture also hides its favourite button.
        assertEquals(View.GONE, item(1).findViewById(R.id.adpGallery_sel_button).getVisibility());

        // its first picture made a favourite shows in the favourites pack
        item(0).findViewById(R.id.adpGallery_sel_button).performClick();
        settle();
        choosePack("Favourites");
        // The Favourites gallery now counts 2 items, the first being the new favourite, shown as
        // selected.
        assertEquals(2, gallery().getAdapter().getItemCount());
        assertTrue(item(0).findViewById(R.id.adpGallery_sel_button).isSelected());

        // the promo pack has only the shop slot, which opens the shop
        choosePack("Colours");
        // The Colours pack lists a single item, its shop slot.
        assertEquals(1, gallery().getAdapter().getItemCount());
        open(0);
        assertTrue(dialog() instanceof ShopDialogFragment);
    }

    @Test
    public void openingAPictureAsksShapeAndSizeThenStartsThePuzzleOrStays() throws Exception {
        choosePack("Shapes");
        open(1);
        // The ShapeSizeDialog comes before any puzzle is started.
        assertTrue(dialog() instanceof ShapeSizeDialog);
        AppRun.saveScreen(selector, "ShapeSizeDialog");
        dialog().requireView().findViewById(R.id.cancel_button).performClick();
        settle();
        // Cancelling removes the dialog and starts nothing, and the selector stays open.
        assertNull(dialog());
        assertNull(shadowOf(selector).getNextStartedActivity());
        assertFalse(selector.isFinishing());

        // the same picture made a favourite and opened from the favourites pack
        item(1).findViewById(R.id.adpGallery_sel_button).performClick();
        settle();
        choosePack("Favourites");
        // Item 0 of Favourites is the picture just added and is already centred, so one tap opens
        // it.
        item(0).performClick();
        settle();
        View shapeSize = dialog().requireView();
        ((ViewGroup) shapeSize.findViewById(R.id.shapes)).getChildAt(2).performClick();
        ((ViewGroup) shapeSize.findViewById(R.id.size)).getChildAt(1).performClick();
        // The third shape and the second size are chosen, then OK is pressed.
        shapeSize.findViewById(R.id.ok_button).performClick();
        settle();

        Intent started = shadowOf(selector).getNextStartedActivity();
        // OK starts ActivityJigsaw after writing the pack, picture, shape and size to the
        // preferences that the assertions below read.
        assertEquals(ActivityJigsaw.class.getName(), started.getComponent().getClassName());
        SharedPreferences prefs = PreferenceDefaults.getPreferences(selector);
        assertEquals("shapes_1", PuzzlePack.fromJson(prefs.getString("jsPuzzlePack", "")).getUid());
        assertEquals(1, prefs.getInt("jsPictureNumber", -1));
        assertEquals(2, prefs.getInt("jsShapeNumber", -1));
        assertEquals(1, prefs.getInt("jsSizeNumber", -1));
    }
}
