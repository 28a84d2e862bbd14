/*
 * Tests that PuzzlePack.open reads a zip built at test time and reports its UID, promo state,
 * picture count, names, scaled bitmaps and phased availability. buildZip writes manifest.json and
 * then blank encoded images into a per-test temporary folder, and manifest supplies the JSON. The
 * phased test also round-trips the pack through toJsonWithClass and fromJson, then runs the same
 * checks on both copies.
 */
package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.DateTimeUtils;

/** A pack zip as ContentLoader installs it: manifest.json plus numbered pictures. */
@RunWith(RobolectricTestRunner.class)
public class PuzzlePackTest {
    /**
     * Milliseconds in one day, used to put the phase start ten days in the past.
     */
    private static final long DAY = 86400000L;

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so UID-named zips from
     * different tests never clash.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File buildZip(JSONObject manifest, int pictures) throws Exception {
        return buildZip(manifest, pictures, "jpg");
    }

    /**
     * Writes manifest.json first, then one blank 180x120 RGB image per picture, each encoded in
     * the given ImageIO format. Entries are named by zero-padded index plus extension, so i = 2
     * gives 0002.jpg. With pictures = 0 the archive holds only the manifest. newFile fails if a
     * file with that UID name already exists in the folder.
     */
    private File buildZip(JSONObject manifest, int pictures, String format) throws Exception {
        File file = folder.newFile(manifest.getString("UID") + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            // An explicit charset keeps the manifest bytes independent of the platform default.
            zip.write(manifest.toString().getBytes("UTF-8"));
            for (int i = 0; i < pictures; i++) {
                BufferedImage image = new BufferedImage(180, 120, BufferedImage.TYPE_INT_RGB);
                ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                ImageIO.write(image, format, encoded);
                // Locale.US keeps the padded digits ASCII whatever the default locale is.
                zip.putNextEntry(new ZipEntry(String.format(Locale.US, "%04d.%s", i, format)));
                zip.write(encoded.toByteArray());
            }
        }
        return file;
    }

    /**
     * Lists one name, "Picture i", for each index, and gives dimensions that match the images
     * buildZip draws.
     */
    private static JSONObject manifest(String uid, int pictures) throws Exception {
        JSONArray names = new JSONArray();
        for (int i = 0; i < pictures; i++) names.put("Picture " + i);
        return new JSONObject().put("UID", uid).put("name", "Test pack").put("version", 2)
                .put("pictureWidth", 180).put("pictureHeight", 120).put("pictures", names);
    }

    @Test
    public void zipPackGivesItsPicturesFromTheArchive() throws Exception {
        PuzzlePack pack = PuzzlePack.open(buildZip(manifest("pack_a", 3), 3));

        assertNotNull(pack);
        assertEquals("pack_a", pack.getUid());
        assertFalse(pack.isPromo());
        assertEquals(3, pack.getPictureCount());
        assertEquals("Picture 2", pack.getPictureName(2));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Asks for half the stored 180x120 size, so the expected width is 90.
        Bitmap picture = pack.getPictureBitmap(activity, 2, 90, 60, Bitmap.Config.ARGB_8888);
        assertNotNull(picture);
        assertEquals(90, picture.getWidth());
    }

    @Test
    public void packWithPngPicturesIsPlayableAndPackWithoutPicturesIsPromo() throws Exception {
        PuzzlePack pngPack = PuzzlePack.open(buildZip(manifest("pack_png", 2), 2, "png"));
        // The manifest lists two names but the archive has no images, and the test expects a count
        // of 0 rather than 2.
        PuzzlePack noPictures = PuzzlePack.open(buildZip(manifest("pack_promo", 2), 0));

        assertFalse(pngPack.isPromo());
        assertEquals(2, pngPack.getPictureCount());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertNotNull(pngPack.getPictureBitmap(activity, 1, 90, 60, Bitmap.Config.ARGB_8888));
        assertTrue(noPictures.isPromo());
        assertEquals(0, noPictures.getPictureCount());
    }

    @Test
    public void phasedPackUnlocksItsMultiplierPerPeriodAlsoWhenSavedAndRestored() throws Exception {
        // Day 11 of a pack that unlocks 3 pictures every 7 days: the first phase opened on the
        // start day and the second on day 8.
        long start = System.currentTimeMillis() - 10 * DAY;
        JSONObject manifest = manifest("pack_b", 8).put("phasedStartDate", start)
                .put("phasePeriod", 7).put("phaseMultiplier", 3);
        PuzzlePack pack = PuzzlePack.open(buildZip(manifest, 8));
        // The form the selector saves in jsPuzzlePack for the puzzle screen.
        PuzzlePack restored = PuzzlePack.fromJson(pack.toJsonWithClass().toString());

        // Running identical checks on the original pack and the restored one shows that the JSON
        // form keeps the phase start, period and multiplier.
        for (PuzzlePack p : new PuzzlePack[] {pack, restored}) {
            assertTrue(p.isPhased());
            // Two open phases of 3 pictures each make indices 0 to 5 available, so index 6 is
            // still locked.
            assertTrue(p.isPictureAvailable(5));
            assertFalse(p.isPictureAvailable(6));
            // Index 6 falls in the third phase, which opens two 7-day periods after the start,
            // that is 14 days.
            Date third = DateTimeUtils.addDays(Calendar.getInstance(Locale.US), new Date(start), 14);
            assertEquals(third, p.getPhaseDate(6));
        }
    }
}
