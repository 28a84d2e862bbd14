/*
 * Installs a three picture pack from a zip the test writes itself, then hosts GalleryFragment2 for
 * it in HostActivity. It checks what the gallery reports as it scrolls and how its favourite
 * button toggles. setUp clears the singletons, preloads the catalogue and polls until
 * Catalogue.instance is set before importing the pack. The adapter counts four items for three
 * pictures, and the item at position 3 is reported as SHOP. settle lets three seconds of main
 * looper time pass, so smooth scrolls and clicks finish before each check.
 */
package com.syvorio.jigsawgenius.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.syvorio.jigsawgenius.Catalogue;
import com.syvorio.jigsawgenius.DataSingletons;
import com.syvorio.jigsawgenius.FavouritesStore;
import com.syvorio.jigsawgenius.PuzzlePack;
import com.syvorio.jigsawgenius.PuzzlePackCollection;
import com.syvorio.jigsawgenius.R;
import com.syvorio.jigsawgenius.ThemeManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The gallery carousel over a pack the test installs, hosted by an activity as the selector hosts it. */
@RunWith(RobolectricTestRunner.class)
public class GalleryFragment2Test {

    /** Records what the gallery reports to its host. */
    public static class HostActivity extends FragmentActivity implements GalleryFragment.GalleryHost {
        /**
         * Each report is stored as type, uid and position joined by spaces, such as "PUZZLE
         * gallery_test 0", and the test reads only the latest entry.
         */
        final List<String> selected = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, so the views built afterwards resolve its
            // attributes.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onItemSelected(GalleryFragment.ItemType type, PuzzlePack pack, int position) {
            selected.add(type + " " + pack.getUid() + " " + position);
        }

        @Override
        public void onItemOpened(GalleryFragment.ItemType type, PuzzlePack pack, int position) {
        }
    }

    /**
     * Passes each listed class to DataSingletons.clear with the field name instance, so the
     * polling in setUp waits for the Catalogue.instance that the new preload sets.
     */
    private static void dropSingletons() throws Exception {
        Class<?>[] classes = {Catalogue.class, ThemeManager.class, PuzzlePackCollection.class,
                FavouritesStore.class};
        for (Class<?> c : classes) {
            DataSingletons.clear(c, "instance");
        }
    }

    /** A pack zip as the content loader installs it: manifest.json and numbered pictures. */
    private static File installPack(Context context, String uid, int pictures) throws Exception {
        JSONArray names = new JSONArray();
        for (int i = 0; i < pictures; i++) names.put("Picture " + i);
        // The manifest names the pack by UID, gives 180 by 120 pictures and lists one name per
        // picture. Each picture is an all-black 180 by 120 JPEG stored as 0000.jpg, 0001.jpg and
        // so on, so the %04d index follows the list's order.
        JSONObject manifest = new JSONObject().put("UID", uid).put("name", "Gallery pack")
                .put("version", 1).put("pictureWidth", 180).put("pictureHeight", 120)
                .put("pictures", names);
        // The zip goes to files/ThemePacks/<uid>.zip, and setUp hands that file to importPack and
        // asserts that the import returns true.
        File dir = new File(context.getFilesDir(), "ThemePacks");
        dir.mkdirs();
        File file = new File(dir, uid + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(manifest.toString().getBytes("UTF-8"));
            for (int i = 0; i < pictures; i++) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(180, 120, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
                zip.putNextEntry(new ZipEntry(String.format(Locale.US, "%04d.jpg", i)));
                zip.write(jpeg.toByteArray());
            }
        }
        return file;
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private Context context;

    @Before
    public void setUp() throws Exception {
        dropSingletons();
        context = RuntimeEnvironment.getApplication();
        Catalogue.preload(context);
        // Waits up to 200 × 25 ms = 5 s for the preload to set Catalogue.instance, and the
        // assertion that follows fails if it never does.
        for (int i = 0; i < 200 && Catalogue.instance == null; i++) Thread.sleep(25);
        assertNotNull(Catalogue.instance);
        assertTrue(PuzzlePackCollection.getInstance(context)
                .importPack("gallery_test", installPack(context, "gallery_test", 3)));
    }

    @Test
    public void reportsTheCentredPictureAndTheShopSlotAndTogglesAFavourite() {
        // visible() attaches the activity's window, so the recycler is laid out and can scroll.
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().visible().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, GalleryFragment2.newInstance("gallery_test"))
                .commitNow();
        settle();

        // The first picture is scrolled to the centre and reported as a puzzle.
        assertEquals("PUZZLE gallery_test 0", host.selected.get(host.selected.size() - 1));

        GalleryRecyclerView recycler = host.findViewById(R.id.frgGallery_recycler);
        assertEquals(4, recycler.getAdapter().getItemCount());
        recycler.smoothScrollToPosition(3);
        settle();
        assertEquals("SHOP gallery_test 3", host.selected.get(host.selected.size() - 1));

        recycler.smoothScrollToPosition(1);
        settle();
        assertEquals("PUZZLE gallery_test 1", host.selected.get(host.selected.size() - 1));

        PuzzlePack pack = PuzzlePackCollection.getInstance(context).getPack("gallery_test");
        FavouritesStore favourites = FavouritesStore.getInstance(context);
        assertFalse(favourites.contains(pack, 1));

        // The holder is fetched again after the click, so the check reads the view that is now
        // bound at position 1.
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(1);
        View favouriteButton = holder.itemView.findViewById(R.id.adpGallery_sel_button);
        assertFalse(favouriteButton.isSelected());
        favouriteButton.performClick();
        settle();

        assertTrue(favourites.contains(pack, 1));
        // A total count of one favourite picture shows that the click added only picture 1.
        assertEquals(1, favourites.getPictureCount());
        holder = recycler.findViewHolderForAdapterPosition(1);
        assertTrue(holder.itemView.findViewById(R.id.adpGallery_sel_button).isSelected());

        holder.itemView.findViewById(R.id.adpGallery_sel_button).performClick();
        settle();
        assertFalse(favourites.contains(pack, 1));
    }
}
