/*
 * Describes a pack of jigsaw pictures, read either from a zip archive's manifest.json or from JSON
 * saved by toJsonWithClass, and supplies its pictures and thumbnail as bitmaps. open parses the
 * manifest and builds a ZipPuzzlePack that keeps only the File, reopening the zip for each picture
 * or thumbnail request; fromJson rebuilds a pack from the saved form. Phased packs unlock pictures
 * over days counted from phasedStartDate, and compareOrder sets the display order. The drawing
 * helpers use static Canvas, Matrix, Paint and StringBuilder objects shared by every pack, and
 * each use resets them first.
 */
package com.syvorio.jigsawgenius;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import app.util.BitmapDecoder;
import app.util.DateTimeUtils;
import app.util.FileUtils;
import app.util.Size;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PuzzlePack implements Comparable {

    final int thumbnailWidth;
    final int thumbnailHeight;

    /**
     * The zip file's modification time, or Long.MAX_VALUE when it is restored from JSON without
     * one. It also seeds sortOrder.
     */
    long lastModified;

    private final int version;
    private final long fileSize;
    private final boolean promo;

    String name;
    String uid;

    /**
     * Picture names from the manifest. The array is empty for promo packs, and its length, not
     * pictureCount, drives getPictureCount and the unlock count.
     */
    private final String[] pictures;
    /**
     * The manifest's count, drawn as a number on promo thumbnails.
     */
    int pictureCount;

    String promoType;
    boolean hidePictures;
    final int pictureWidth;
    final int pictureHeight;
    /**
     * Larger values sort earlier in compareOrder.
     */
    private long sortOrder;

    private int pictureNumber = 0;
    /**
     * Starts equal to version and forms the suffix of getKey, as in "abc:2".
     */
    int versionOrKeySuffix = 1;
    private final boolean embedded;
    boolean archived;

    public int pictureIndex = 0;
    private final String shape;

    /**
     * Epoch milliseconds when unlocking begins; 0 makes every picture available.
     */
    long phasedStartDate;
    int phasePeriod;
    /**
     * Pictures unlocked per phase, stored under the "phaseMultiplier" key.
     */
    int phasePeriodDays;

    /**
     * These scratch objects are static, so every pack draws with the same instances; callers reset
     * them (setLength(0), setBitmap) before use.
     */
    private static final Matrix sMatrix = new Matrix();
    private static final Rect sTextBounds = new Rect();
    private static final Canvas sCanvas = new Canvas();
    private static final Paint sXferPaint = new Paint();
    private static final Paint sTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Pool of builders with capacity 2048, used while reading manifests.
     */
    private static final BuilderPool sBuilderPool = new BuilderPool(2 * 1024);
    private static final StringBuilder sStringBuilder = new StringBuilder(64);

    private static final String[] EMPTY_PICTURES = new String[0];

    static {
        // SRC_OVER blends overlays on top of the thumbnail. Right alignment makes the x passed to
        // drawText the right edge of the number.
        Paint paint = PuzzlePack.sXferPaint;
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        paint = PuzzlePack.sTextPaint;
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.RIGHT);

        paint.setColor(Color.WHITE);
    }

    PuzzlePack(JSONObject manifest, boolean embedded, long lastModified) {

        this.embedded = embedded;
        this.lastModified = lastModified;

        this.sortOrder = lastModified;
        // The version also seeds the key suffix.
        this.versionOrKeySuffix =
                this.version = manifest.optInt("version", 1);
        this.fileSize = manifest.optLong("fileSize", 0);
        this.archived = manifest.optBoolean("archived", false);
        this.promo = manifest.optBoolean("promo", false);

        // A missing UID falls back to the name, and a missing name to "N/A", so a manifest with
        // neither gets the uid "N/A".
        this.uid = manifest.optString("UID", this.name =
                manifest.optString("name", "N/A"));
        this.shape = manifest.optString("shape", "rectangle");
        this.pictureWidth = manifest.optInt("pictureWidth", 1800);
        this.pictureHeight = manifest.optInt("pictureHeight", 1200);
        this.thumbnailWidth = manifest.optInt("thumbnailWidth", 450);
        this.thumbnailHeight = manifest.optInt("thumbnailHeight", 300);
        this.pictureCount = manifest.optInt("pictureCount", 0);
        this.promoType = manifest.optString("promoType");

        this.hidePictures = manifest.optBoolean("hidePictures", false);

        // Build picture filenames
        final JSONArray pictureNames = manifest.optJSONArray("pictures");
        // A missing "pictures" array gives length 0, so the loop never reads the null array.
        final int pictureNamesLength = (pictureNames != null) ? pictureNames.length() : 0;
        // Promo packs keep no picture names, which makes their picture and unlock counts zero.
        if (!promo) {
            final String picNames[] = this.pictures = new String[pictureNamesLength];
            for (int j = 0; j < picNames.length; ++j) {
                picNames[j] = pictureNames.optString(j);
            }
        }
        else {
            this.pictures = EMPTY_PICTURES;
        }

        this.phasedStartDate = manifest.optLong("phasedStartDate", 0L);
        // The period (days per phase) and the pictures unlocked per phase default to 1, as in the
        // catalogue.
        this.phasePeriod = manifest.optInt("phasePeriod", 1);
        this.phasePeriodDays = manifest.optInt("phaseMultiplier", 1);

        this.pictureNumber = manifest.optInt("pictureNumber", 0);
    }

    /**
     * Restores a pack saved by toJsonWithClass. A missing lastModified becomes Long.MAX_VALUE,
     * which sorts the pack ahead of dated ones.
     */
    PuzzlePack(JSONObject json) {

        this(json, json.optBoolean("embedded", false), json.optLong("lastModified", Long.MAX_VALUE));
    }

    /**
     * Used by EmptyPuzzlePack: zero sizes, empty strings, no pictures, and flagged as embedded.
     * phasedStartDate stays 0, so the unlock count is the empty array's length, 0.
     */
    PuzzlePack() {
        this.sortOrder = 0;

        this.versionOrKeySuffix =
                this.version = 0;
        this.fileSize = 0;

        this.promo = this.archived = false;

        this.embedded = true;

        this.uid = this.name = "";
        this.shape = "";
        this.pictureWidth = pictureHeight = thumbnailWidth = thumbnailHeight =
                this.pictureCount = this.pictureNumber = 0;

        this.pictures = EMPTY_PICTURES;
    }

    /**
     * Borrows a builder from the pool for the read and returns it afterwards, so repeated opens
     * reuse buffers.
     */
    private static JSONObject readJson(InputStream is) {
        final BuilderPool bp = PuzzlePack.sBuilderPool;
        final StringBuilder sb = bp.obtain();
        final JSONObject json = FileUtils.readJson(is, sb);
        bp.recycle(sb);

        return json;
    }

    /**
     * Writes the keys the manifest constructor reads, with phasePeriodDays under
     * "phaseMultiplier", so the result can go back through the JSON constructor. Returns null if
     * any put throws.
     */
    private JSONObject toJson() {
        final JSONObject json = new JSONObject();

        try {
            json.put("version", this.version);
            json.put("name", this.name);
            json.put("fileSize", this.fileSize);
            json.put("archived", this.archived);
            json.put("promo", this.promo);
            json.put("UID", this.uid);
            json.put("shape", this.shape);
            json.put("pictureWidth", this.pictureWidth);
            json.put("pictureHeight", this.pictureHeight);
            json.put("pictureCount", this.pictureCount);
            json.put("pictureNumber", this.pictureNumber);
            json.put("promoType", this.promoType);
            json.put("thumbnailWidth", this.thumbnailWidth);
            json.put("thumbnailHeight", this.thumbnailHeight);

            json.put("phasedStartDate", this.phasedStartDate);
            json.put("phasePeriod", this.phasePeriod);
            json.put("phaseMultiplier", this.phasePeriodDays);

            json.put("hidePictures", this.hidePictures);

            final JSONArray pictures = new JSONArray();
            for (final String picture: this.pictures) {
                pictures.put(picture);
            }

            json.put("pictures", pictures);
        }
        catch (final JSONException e) {
            return null;
        }

        return json;
    }

    /**
     * Returns null when the file is not a readable zip, has no manifest.json, or has a manifest
     * that does not parse. The finally block closes the zip and the stream on every path,
     * including the early return.
     */
    public static PuzzlePack open(File file) {
        PuzzlePack pack = null;
        InputStream is = null;
        ZipFile zipFile = null;
        String logTag = "PuzzlePack";

        try {
            //noinspection ConstantConditions
            try {
                zipFile = new ZipFile(file);
                final ZipEntry manifestEntry = zipFile.getEntry("manifest.json");
                if (manifestEntry == null) {
                    return null;
                }
                is = zipFile.getInputStream(manifestEntry);

                final JSONObject manifest = PuzzlePack.readJson(is);
                if (manifest != null) {
                    // If not archived and no 0000.jpg or 0000.png file, must be promo
                    if (!manifest.optBoolean("archived")
                            && zipFile.getEntry("0000.jpg") == null
                            && zipFile.getEntry("0000.png") == null) {
                        // Marking the manifest as promo here makes the constructor drop the
                        // picture list.
                        manifest.put("promo", true);
                    }

                    // The zip is closed below; the pack keeps only the File and reopens it for
                    // each request.
                    pack = new ZipPuzzlePack(manifest, file);
                }
            } catch (final ZipException e) {
                Log.e(logTag,
                        "loadPack: Error opening puzzle pack zip file - " + file.getPath());
                pack = null;
            } catch (final IOException e) {
                Log.e(logTag, "loadPack: IO Error opening puzzle pack zip file - " + file.getPath());
                pack = null;
            } catch (final JSONException e) {
                Log.e(logTag, "loadPack: JSON Error - " + file.getPath());
                pack = null;
            }
        } finally {
            FileUtils.closeZipFile(zipFile);
            FileUtils.closeInputStream(is);
        }

        return pack;
    }

    /**
     * Builds a ZipPuzzlePack whatever "class" the JSON names; invalid JSON gives null.
     */
    public static PuzzlePack fromJson(String json) {
        PuzzlePack pack;

        try {
            pack = new ZipPuzzlePack(new JSONObject(json));
        }
        catch (final JSONException e) {
            Log.e("PuzzlePack", "newInstance: Error building instance from JSON data");
            pack = null;
        }

        return pack;
    }

    /**
     * Calling it forces class initialization, which runs the static block that configures the
     * shared paints.
     */
    public static void init() {}

    /**
     * Accessors that let the nested subclasses reach the shared scratch objects.
     */
    static Canvas getCanvas() {
        return PuzzlePack.sCanvas;
    }

    static StringBuilder getStringBuilder() {
        return PuzzlePack.sStringBuilder;
    }

    static Matrix getMatrix() {
        return PuzzlePack.sMatrix;
    }

    static Paint getPaint() {
        return PuzzlePack.sXferPaint;
    }

    /**
     * Number of pictures playable now. With no phase start date all pictures count; before the
     * start none do. Otherwise, for example, on day 8 with phasePeriod 7 and phasePeriodDays 3:
     * (8-1)/7+1 = 2 phases, giving min(6, length).
     */
    private int getUnlockedCount() {
        int pictureCount;

        if (this.phasedStartDate == 0) {
            pictureCount = this.pictures.length;
        }
        else {
            final long now = System.currentTimeMillis();

            if (this.phasedStartDate > now) {
                pictureCount = 0;
            }
            else {
                // Adding 1 makes the start day day 1, so phaseCount stays 1 through the first
                // phasePeriod days.
                final int days = DateTimeUtils.daysBetween(this.phasedStartDate, now) + 1;
                final int phaseCount = (days - 1) / this.phasePeriod + 1;

                pictureCount = Math.min(phaseCount * this.phasePeriodDays, this.pictures.length);
            }
        }

        return pictureCount;
    }

    public boolean isPhased() {
        // True only for a positive start date.
        return this.phasedStartDate > 0;
    }

    public boolean isPromo() {
        return this.promo;
    }

    /**
     * Indices count from 0, so index 2 is playable once at least three pictures are unlocked. The
     * clock is read on every call.
     */
    public boolean isPictureAvailable(int pictureIndex) {
        return pictureIndex < this.getUnlockedCount();
    }

    public void delete() {}

    /**
     * Replaces the lastModified-based order that compareOrder uses.
     */
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isHidePictures() {
        return this.hidePictures;
    }

    /**
     * Adds the fields the JSON constructor reads beyond the manifest: class, embedded and
     * lastModified. A failed put leaves the object partly filled instead of returning null.
     */
    JSONObject toJsonWithClass() {
        final JSONObject json = this.toJson();
        if (json != null) {
            try {
                json.put("class", this.getClassName())
                    .put("embedded", this.embedded)
                    .put("lastModified", this.lastModified);
            }
            catch (final JSONException ignored) {}
        }

        return json;
    }

    @Override
    public int compareTo(Object o) {
        return this.compareOrder((PuzzlePack) o);
    }

    /**
     * Pack backed by a zip on disk. Picture entries are named by zero-padded index, such as
     * 0007.jpg, with .png as the fallback.
     */
    private static class ZipPuzzlePack extends PuzzlePack
    {
        private final File file;

        ZipPuzzlePack(JSONObject manifest, File file) {
            super(manifest, false,  file.lastModified());
            this.file = file;
        }

        /**
         * Restores the path from the "file" key; a missing key gives an empty path.
         */
        ZipPuzzlePack(JSONObject json) {
            super(json);
            this.file = new File(json.optString("file", ""));
        }

        /**
         * Looks for Resources/promos/<promoType>.png in the app's directory and decodes it at the
         * requested size. Returns null when the directory or file is missing.
         */
        private Bitmap loadPromoOverlay(Activity activity, String promoType, int width, int height) {
            final File resDir = FileUtils.getDirectory(activity, "Resources");
            Bitmap bitmap = null;

            if (resDir != null) {
                final File overlayFile = new File(resDir, "promos/" + promoType + ".png");
                if (overlayFile.exists()) {
                    bitmap = BitmapDecoder.decodeFile(activity, overlayFile, width, height, Bitmap.Config.ARGB_8888);
                }
            }

            return bitmap;
        }

        @Override
        boolean isDeletable() {
            return !this.isPromo();
        }

        @Override
        public void delete() {
            this.file.delete();
        }

        @Override
        public JSONObject toJsonWithClass() {
            JSONObject json = null;

            try {
                (json = super.toJsonWithClass()).put("file", this.file.getPath());
            }
            catch (final JSONException ignored) {}

            return json;
        }

        @Override
        public int compareTo(Object o) {
            return super.compareOrder((PuzzlePack) o);
        }

        @Override
        protected String getClassName() {
            return "ZipPuzzlePack";
        }

        @Override
        public Bitmap getPictureBitmap(Activity activity, int pictureIndex, int width, int height, Bitmap.Config config) {
            Bitmap bitmap = null;
            InputStream is = null;
            ZipFile zipFile = null;

            // Archived packs yield no pictures, and this check runs before the zip is opened.
            if (this.archived) {
                return null;
            }

            final StringBuilder sb = PuzzlePack.getStringBuilder();
            sb.setLength(0);
            // Adding 10000 and dropping the first digit zero-pads the index to four digits: index
            // 7 gives "10007", then "0007".
            sb.append(String.valueOf(pictureIndex + 10000).substring(1));

            try {
                zipFile = new ZipFile(this.file);
                // .jpg is tried first, then .png. If neither exists the method returns null, and
                // the finally block still closes the zip.
                ZipEntry entry = zipFile.getEntry(sb.toString() + ".jpg");
                if (entry == null) {
                    entry = zipFile.getEntry(sb.toString() + ".png");
                    if (entry == null) {
                        return null;
                    }
                }

                is = zipFile.getInputStream(entry);
                // The manifest's pictureWidth and pictureHeight describe the stored image; width
                // and height give the target size.
                bitmap = BitmapDecoder.decodeStream(activity, is, this.pictureWidth, this.pictureHeight, width, height, config);
            } catch (final IOException e) {
                Log.e("::ZipPuzzlePack", "getPicture: IO Error loading picture");
            } finally {
                FileUtils.closeInputStream(is);
                FileUtils.closeZipFile(zipFile);
            }

            return bitmap;
        }

        @Override
        public Bitmap getPictureOverlay(Activity activity, int pictureIndex, Bitmap base, int width, int height) {
            // With no base bitmap this behaves like getPictureBitmap in ARGB_8888.
            if (base == null) {
                return this.getPictureBitmap(activity, pictureIndex, width, height, Bitmap.Config.ARGB_8888);
            }

            Bitmap bitmap;
            InputStream is = null;
            ZipFile zipFile = null;

            final StringBuilder sb = PuzzlePack.getStringBuilder();
            sb.setLength(0);
            sb.append(String.valueOf(pictureIndex + 10000).substring(1));

            try {
                zipFile = new ZipFile(this.file);
                ZipEntry entry = zipFile.getEntry(sb.toString() + ".jpg");
                if (entry == null) {
                    entry = zipFile.getEntry(sb.toString() + ".png");
                    if (entry == null) {
                        return null;
                    }
                }

                is = zipFile.getInputStream(entry);
                bitmap = BitmapDecoder.decodeStreamOnto(activity, is, base, this.pictureWidth, this.pictureHeight, width, height, Bitmap.Config.ARGB_8888);
            } catch (final IOException e) {
                Log.e("::ZipPuzzlePack", "getPicture: IO Error loading picture");

                bitmap = null;
            } finally {
                FileUtils.closeInputStream(is);
                FileUtils.closeZipFile(zipFile);
            }

            return bitmap;
        }

        @Override
        public Drawable getThumbnail(Activity activity, int width, int height) {
            BitmapDrawable drawable = null;
            InputStream is = null;
            ZipFile zipFile = null;

            try {
                zipFile = new ZipFile(this.file);
                ZipEntry entry = zipFile.getEntry("thumbnail.jpg");

                // hasThumb becomes true only for a promo pack whose zip contains thumbnail.jpg,
                // and only then is the promoType overlay drawn. A promo without that entry falls
                // back to promo-thumbnail.jpg.
                boolean hasThumb = false; // Assume no promo thumbnail

                if (this.isPromo()) {
                    if (entry == null) { // No thumbnail, use promo version
                        entry = zipFile.getEntry("promo-thumbnail.jpg");
                    }
                    else { // Has thumbnail, could be promo or not
                        hasThumb = true;
                    }
                }

                if (entry != null) {
                    is = zipFile.getInputStream(entry);
                    final Bitmap bitmap = BitmapDecoder.decodeStream(activity, is, this.thumbnailWidth, this.thumbnailHeight, width, height, Bitmap.Config.ARGB_8888);
                    if (bitmap != null) {
                        // Archived packs get the archived_overlay image over the thumbnail in
                        // place of a picture count or promo overlay.
                        if (this.isArchived()) {
                            final Canvas canvas = PuzzlePack.getCanvas();
                            canvas.setBitmap(bitmap);

                            final Bitmap overlay = this.loadPromoOverlay(activity, "archived_overlay", width, height);
                            if (overlay != null) {
                                canvas.drawBitmap(overlay,
                                        PuzzlePack.getMatrix(), PuzzlePack.getPaint());
                                // Each overlay is decoded on every call and recycled once it has
                                // been drawn.
                                overlay.recycle();
                            }
                        }
                        else if (this.isPromo()) {
                            // Promo thumbnails show the manifest's pictureCount, since their
                            // picture list is empty.
                            if (this.pictureCount > 0) {
                                this.drawPictureNumber(bitmap, this.pictureCount);
                            }

                            if (hasThumb && this.promoType != null && !this.promoType.isEmpty()) {
                                final Canvas canvas = PuzzlePack.getCanvas();
                                canvas.setBitmap(bitmap);

                                final Bitmap overlay = this.loadPromoOverlay(activity, this.promoType, width, height);
                                if (overlay != null) {
                                    canvas.drawBitmap(overlay,
                                            PuzzlePack.getMatrix(), PuzzlePack.getPaint());
                                    overlay.recycle();
                                }
                            }
                        }

                        drawable = new BitmapDrawable(bitmap);
                    }
                }
            } catch (final IOException e) {
                Log.e("::ZipPuzzlePack", "getThumbnail: IO Error loading thumbnail for pack " + this.name);
            } finally {
                FileUtils.closeZipFile(zipFile);
                FileUtils.closeInputStream(is);
            }

            return drawable;
        }
    }

    /**
     * Placeholder pack built by the no-argument constructor: it has nothing to draw and cannot be
     * deleted.
     */
    public static class EmptyPuzzlePack extends PuzzlePack
    {
        @Override
        boolean isDeletable() {
            return false;
        }

        @Override
        public int compareTo(Object o) {
            return super.compareOrder((PuzzlePack) o);
        }

        @Override
        protected String getClassName() {
            return "EmptyPuzzlePack";
        }

        @Override
        public Bitmap getPictureBitmap(Activity activity, int pictureIndex, int width, int height, Bitmap.Config config) {
            return null;
        }

        @Override
        public Bitmap getPictureOverlay(Activity activity, int pictureIndex, Bitmap base, int width, int height) {
            return null;
        }

        @Override
        public Drawable getThumbnail(Activity activity, int width, int height) {
            return null;
        }
    }

    /**
     * Archived packs sort after all others, then promo packs after regular ones, then larger
     * sortOrder first. For example, two regular packs with sortOrder 200 and 100 compare as
     * Long.compare(100, 200) = -1 for the first, so it comes first.
     */
    public int compareOrder(PuzzlePack puzzlePack) {
        if (this.isArchived() && !puzzlePack.isArchived()) {
            return 1;
        }
        else if (puzzlePack.isArchived() && !this.isArchived()) {
            return -1;
        }
        else if (this.isPromo() && !puzzlePack.isPromo()) {
            return 1;
        }
        else if (puzzlePack.isPromo() && !this.isPromo()) {
            return -1;
        }
        else {
            return Long.compare(puzzlePack.sortOrder, this.sortOrder);
        }
    }

    public PuzzlePack setPictureNumber(int pictureNumber) {
        this.pictureNumber = pictureNumber;

        return this;
    }

    /**
     * phasePeriodDays pictures unlock per phase, and each phase lasts phasePeriod days. With 3 and
     * 7, index 5 falls in phase 5/3 = 1 and unlocks 7 days after phasedStartDate.
     */
    public Date getPhaseDate(int pictureIndex) {
        final int picturePhase = pictureIndex / this.phasePeriodDays;

        return DateTimeUtils.addDays(Calendar.getInstance(Locale.US),
                                     new Date(this.phasedStartDate),
                                     picturePhase * this.phasePeriod);
    }

    @Override
    public boolean equals(Object other) {
        // Identity rests on the uid alone, so two versions of the same pack are equal; getKey adds
        // the version.
        return this == other
                || (other instanceof PuzzlePack && ((PuzzlePack) other).uid.equals(this.uid));
    }

    @Override
    public int hashCode() {
        return this.uid.hashCode();
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public String getKey() {
        return this.uid + ":" + this.versionOrKeySuffix;
    }

    protected abstract String getClassName();

    public String getPictureName(int index) {
        // Indices past the end give an empty name.
        return index < this.pictures.length ? this.pictures[index] : "";
    }

    public abstract Bitmap getPictureBitmap(Activity activity, int pictureIndex, int width, int height, Bitmap.Config config);

    public abstract Bitmap getPictureOverlay(Activity activity, int pictureIndex, Bitmap background, int width, int height);
    public abstract Drawable getThumbnail(Activity activity, int width, int height);

    abstract boolean isDeletable();

    public Bitmap getPicture(final Activity activity, final int pictureIndex, final Size pictureSize, final Bitmap.Config config) {
        return this.getPictureBitmap(activity, pictureIndex, pictureSize.width, pictureSize.height, config);
    }

    public String getName() {
        return this.name;
    }

    /**
     * Counts the picture list, not the manifest's pictureCount, so promo packs return 0.
     */
    public int getPictureCount() {
        return this.pictures.length;
    }

    public int getPictureNumberValue() {
        return this.pictureNumber;
    }

    /**
     * Draws the number in white with a dark grey shadow in the top-right corner. Sizes scale with
     * bitmap height: on a bitmap 300 pixels high the font is 60 and the margin 12. The text's
     * right edge sits at width - 12 and its baseline at 12 plus the measured text height, so the
     * glyph tops land about 12 pixels below the top edge.
     */
    void drawPictureNumber(Bitmap bitmap, int pictureNumber) {
        final Canvas canvas = PuzzlePack.getCanvas();
        canvas.setBitmap(bitmap);

        final float fontSize = bitmap.getHeight() / 5f;
        final float xOffset = bitmap.getHeight() / 25f;
        final float yOffset = bitmap.getHeight() / 25f;

        final String pictureNumberText = Integer.toString(pictureNumber);

        Paint paint = PuzzlePack.sTextPaint;
        paint.setTextSize(fontSize);

        paint.getTextBounds(pictureNumberText, 0, pictureNumberText.length(), PuzzlePack.sTextBounds);
        paint.setShadowLayer(5, 0, 0, Color.DKGRAY);
        canvas.drawText(pictureNumberText, bitmap.getWidth() - xOffset, yOffset + PuzzlePack.sTextBounds.height(), paint);
    }

    public String getTitle() {
        return this.name;
    }

    public String getUid() {
        return this.uid;
    }

    public int getVersion() {
        return this.version;
    }

    public boolean hasSeenPicture(int index, Context context) {
        // Reads a flag from a preferences file named after the uid, under the key uid followed by
        // the index (uid "abc" and index 3 give "abc3"). Returns false when the flag is unset or
        // there is no context.
        return context != null
                && context.getSharedPreferences(this.uid, Context.MODE_PRIVATE).getBoolean(this.uid + index, false);
    }

    public boolean isArchived() {
        return this.archived;
    }

    public boolean isEmbedded() {
        return this.embedded;
    }

    /**
     * Synchronized stack of StringBuilders: obtain pops the most recently recycled builder, or
     * makes a new one with the pool's capacity.
     */
    private static class BuilderPool
    {
        private final ArrayList pool = new ArrayList();
        private final int capacity;

        BuilderPool(int capacity) {
            this.capacity = capacity;
        }

        void recycle(StringBuilder sb) {
            // Cleared before pooling so that the next obtain returns an empty builder.
            sb.setLength(0);

            synchronized (this) {
                this.pool.add(sb);
            }
        }

        StringBuilder obtain() {
            synchronized (this) {
                return this.pool.isEmpty()
                        ? new StringBuilder(this.capacity)
                        : (StringBuilder) this.pool.remove(this.pool.size() - 1);
            }
        }
    }
}
