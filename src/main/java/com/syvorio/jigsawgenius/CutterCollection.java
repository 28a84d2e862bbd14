/*
 * Loads cutter definitions from two JSON assets into a lazily created singleton and serves them by
 * grid position or by name. Each listed name is looked up under "cutters", merged with the cutter
 * template and then with its size class, and parsed into an immutable Cutter. A Cutter derives
 * drawable ids, asset file names and cache keys from its cutterFile base. Any load error throws,
 * so getInstance fails instead of returning a partial collection.
 */
package com.syvorio.jigsawgenius;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import app.util.FileUtils;
import app.util.JsonUtils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CutterCollection {

    /**
     * Rows are grid sizes from 7x5 to 30x20 and columns are edge styles. loadCutters sizes every
     * row by the first row's length, so no row may be longer than the first.
     */
    private static final String[][] puzzleCutterNames =
            {{"Standard7x5", "Classic7x5", "Wavey7x5", "Square7x5", "Tooth7x5"},
                    {"Standard10x7", "Classic10x7", "Wavey10x7", "Square10x7", "Tooth10x7"},
                    {"Standard12x8", "Classic12x8", "Wavey12x8", "Square12x8", "Tooth12x8"},
                    {"Standard15x10", "Classic15x10", "Wavey15x10", "Square15x10", "Tooth15x10"},
                    {"Standard17x12", "Classic17x12", "Wavey17x12", "Square17x12", "Tooth17x12"},
                    {"Standard20x14", "Classic20x14", "Wavey20x14", "Square20x14", "Tooth20x14"},
                    {"Standard24x16", "Classic24x16", "Wavey24x16", "Square24x16", "Tooth24x16"},
                    {"Standard30x20", "Classic30x20", "Wavey30x20", "Square30x20", "Tooth30x20"}
            };

    /**
     * Each row holds one oval cutter, so getOvalCutter only works with a second index of 0.
     */
    private static final String[][] ovalCutterNames =
            {{"OvalStandard7x5"},
                    {"OvalStandard10x7"},
                    {"OvalStandard12x8"},
                    {"OvalStandard15x10"},
                    {"OvalStandard17x12"}
            };

    /** Cutter configuration keys. */
    private enum CutterKey {
        /**
         * Constant names are used as the JSON keys through name(), so renaming a constant changes
         * which key is read.
         */
        name, version, cutterFile, cutterFileCount, cutterFilePostfix,
        bevelFile,
        downPieces, acrossPieces, noOfPieces,
        xOffset3D, yOffset3D, xOffsetShadow, yOffsetShadow,
        maxZoom, maxPickerZoom, loadingZoom, connections
    }

    public static final class Cutter {

        public final String cutterId;
        final String displayName;
        final int version;
        final boolean useBevel;
        private final String cutterFile;
        private final int cutterFileCount;
        private final String cutterFilePostfix;

        final int downPieces;
        final int acrossPieces;
        public final int noOfPieces;
        final boolean ovalCutter;
        final boolean use3D;

        final float xOffset3D;
        final float yOffset3D;
        final float xOffsetShadow;
        final float yOffsetShadow;
        final float maxZoom;
        final float maxPickerZoom;
        final float loadingZoom;

        final int[] connections;

        /**
         * Missing keys fall back to the org.json defaults: an empty string, 0 or false. Missing
         * offsets without a default become NaN.
         */
        Cutter(String cutterId, JSONObject json) {
            this.cutterId = cutterId;

            displayName = json.optString(CutterKey.name.name());
            version = json.optInt(CutterKey.version.name());
            useBevel = json.optBoolean("useBevel", false);

            cutterFile = json.optString(CutterKey.cutterFile.name());
            cutterFileCount = json.optInt(CutterKey.cutterFileCount.name());
            cutterFilePostfix = json.optString(CutterKey.cutterFilePostfix.name());

            downPieces = json.optInt(CutterKey.downPieces.name());
            acrossPieces = json.optInt(CutterKey.acrossPieces.name());
            noOfPieces = json.optInt(CutterKey.noOfPieces.name());

            ovalCutter = json.optBoolean("isOvalCutter", false);

            use3D = json.optBoolean("use3D", true);

            // When use3D is false, the 3D offsets are zero and the xOffset3D/yOffset3D values are
            // reused as the shadow offsets. In that case the shadow keys are ignored.
            if (use3D) {
                xOffset3D = (float) json.optDouble(CutterKey.xOffset3D.name());
                yOffset3D = (float) json.optDouble(CutterKey.yOffset3D.name());
                xOffsetShadow = (float) json.optDouble(CutterKey.xOffsetShadow.name());
                yOffsetShadow = (float) json.optDouble(CutterKey.yOffsetShadow.name());
            } else {
                xOffset3D = 0.0f;
                yOffset3D = 0.0f;
                xOffsetShadow = (float) json.optDouble(CutterKey.xOffset3D.name());
                yOffsetShadow = (float) json.optDouble(CutterKey.yOffset3D.name());
            }

            // The three zoom values default to 1.0 when absent.
            loadingZoom = (float) json.optDouble(CutterKey.loadingZoom.name(), 1.0);
            maxZoom = (float) json.optDouble(CutterKey.maxZoom.name(), 1.0);
            maxPickerZoom = (float) json.optDouble(CutterKey.maxPickerZoom.name(), 1.0);

            JSONArray connections = json.optJSONArray(CutterKey.connections.name());
            // An absent connections array yields an empty int array. A non-numeric element becomes
            // 0 through optInt.
            int connectionCount = connections == null ? 0 : connections.length();
            this.connections = new int[connectionCount];
            for (int i = 0; i < connectionCount; i++) {
                this.connections[i] = connections.optInt(i);
            }
        }

        public int getCoinCost(final Context context) {
            // the cost is the number of pieces scaled by the coin rules factor
            final JSONObject coinsRules =
                    RulesCache.get(context, null, "coins");
            final double coinsFactor = coinsRules.optDouble("coinsFactor", 20.0);
            // For example, 350 pieces with the default factor of 20 gives 17.5, which Math.round
            // turns into 18.
            return (int) Math.round((double) noOfPieces / coinsFactor);
        }

        int getBevelResId(Context context) {
            // Returns 0 when the cutter has no bevel. getIdentifier also returns 0 when no
            // drawable of that name exists.
            if (!useBevel) return 0;
            return context.getResources().getIdentifier(cutterFile + "_bevel",
                    "drawable", context.getPackageName());
        }

        String getBevelFileName() {
            if (!useBevel) return "";
            return cutterFile + "_bevel.png";
        }

        int[] getCutterResIds(final Context context) {

            // Splits the comma list from getCutterFileNames, trimming spaces around each comma. A
            // single-file cutter yields one name.
            String[] assetNames = getCutterFileNames().split("\\s*,\\s*");
            int[] resIds = new int[assetNames.length];

            Resources resources = context.getResources();
            for (int i = 0; i < assetNames.length; i++) {
                resIds[i] = resources.getIdentifier(assetNames[i], "drawable", context.getPackageName());
            }

            return resIds;
        }

        String getCutterFileNames() {
            if (!isMultiFile()) {
                return cutterFile;
            }
            StringBuilder buf = new StringBuilder();
            // Numbering starts at 1. For example, base "std", count 3 and postfix "a" give
            // "std_1_a,std_2_a,std_3_a". With an empty postfix the result is "std_1,std_2,std_3".
            for (int i = 1; i <= cutterFileCount; i++) {
                if (buf.length() > 0) {
                    buf.append(",");
                }

                buf.append(cutterFile);
                buf.append("_").append(i);
                if (!cutterFilePostfix.isEmpty()) {
                    buf.append("_").append(cutterFilePostfix);
                }
            }

            return buf.toString();
        }

        String getCutterFile() {
            return cutterFile;
        }

        public String getCacheKey(final String imageFile, final int maxPixels, final boolean ensureMono) {
            // The key covers the image, the pixel limit, the base cutter file, the mono flag and
            // the oval flag. It does not include the file count or the postfix.
            return FileUtils.hashStrings(imageFile, Integer.toString(maxPixels), this.getCutterFile(), Boolean.toString(ensureMono), ovalCutter ? "true" : "");
        }

        boolean isMultiFile() {
            // A count of 0 or 1 means the plain cutterFile is used.
            return cutterFileCount > 1;
        }

        @Override
        public String toString() {
            return "Cutter(id:" + cutterId + ", name:" + displayName + ", cutterFile:" + cutterFile + ")";
        }
    }

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile CutterCollection instance = null;
    private final Cutter[][] cutters;
    private final Cutter[][] ovalCutters;

    /**
     * Filled by both loads. An oval name equal to a puzzle name would replace the earlier entry.
     */
    private final Map cuttersByName = new HashMap<>();

    public static CutterCollection getInstance(final Context context) {
        if (instance == null) {
            synchronized(CutterCollection.class) {
                if (instance == null) {
                    // If the constructor throws, instance stays null and a later call tries the
                    // load again.
                    instance = new CutterCollection(context);
                }
            }
        }
        return instance;
    }

    private CutterCollection(final Context context) {
        cutters = loadCutters(context, "cutters.json", puzzleCutterNames);
        ovalCutters = loadCutters(context, "cutters_oval.json", ovalCutterNames);
    }

    private Cutter[][] loadCutters(final Context context, final String fileName, final String[][] cutterNames) {
        // Dimensions follow the name table, so indexes match puzzleCutterNames or ovalCutterNames.
        final Cutter[][] cutters = new Cutter[cutterNames.length][cutterNames[0].length];
        final AssetManager assetManager = context.getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(fileName);
            // If readJson returns null, the method returns an array of nulls without any error.
            final JSONObject root = FileUtils.readJson(inputStream, null);
            if (root != null) {
                final JSONObject sizeClasses = root.getJSONObject("sizeClasses");
                final JSONObject sizeClassTemplate = sizeClasses.optJSONObject("template");
                final JSONObject cuttersJson = root.getJSONObject("cutters");
                final JSONObject cutterTemplate = cuttersJson.optJSONObject("template");
                for (int i = 0; i < cutterNames.length; i++) {
                    for (int j = 0; j < cutterNames[i].length; j++) {
                        final String cutterName = cutterNames[i][j];
                        // getJSONObject throws when a listed name is missing, which aborts the
                        // whole load.
                        final JSONObject cutterJson = cuttersJson.getJSONObject(cutterName);
                        if (cutterTemplate != null) {
                            // The template is merged before "size" is read, so a size given only
                            // in the template still selects a size class.
                            JsonUtils.merge(cutterJson, cutterTemplate, false);
                        }

                        final String sizeClass = cutterJson.optString("size");
                        if (!sizeClass.isEmpty()) {
                            // The size-class template is merged into this shared sizeClasses entry
                            // each time a cutter uses it.
                            JSONObject sizeJson = sizeClasses.optJSONObject(sizeClass);
                            if (sizeClassTemplate != null) {
                                JsonUtils.merge(sizeJson, sizeClassTemplate, false);
                            }

                            // override class attrs with cutter specific ones
                            JsonUtils.merge(cutterJson, sizeJson, false);
                        }

                        // The name is kept as cutterId so getCutterByName and cache keys can
                        // identify the cutter.
                        final Cutter cutter = new Cutter(cutterName, cutterJson);

                        cutters[i][j] = cutter;

                        cuttersByName.put(cutterName, cutter);
                    }
                }
            }
        } catch (Exception e) {
            // Both JSON and IO failures end here. The rethrown RuntimeException carries only the
            // message.
            final String message = e.getMessage();
            Log.e("CutterCollection", "loadCutterDefinitions: Error found with cutter file " + fileName + ", nowhere to go from here!\n" + message);
            throw new RuntimeException("loadCutterDefinitions fatal error - " + message);
        } finally {
            // Runs after success and after the rethrow alike, so the asset stream is closed on
            // both paths.
            FileUtils.closeInputStream(inputStream);
        }

        return cutters;
    }

    /**
     * The first index is the size row and the second the style column. For example, getCutter(1,
     * 2) returns Wavey10x7.
     */
    Cutter getCutter(final int across, final int down) {
        return cutters[across][down];
    }

    public Cutter getCutterByName(final String cutterName) {
        // Returns null for an unknown name.
        return (Cutter) cuttersByName.get(cutterName);
    }

    Cutter getOvalCutter(final int across, final int down) {
        return ovalCutters[across][down];
    }

}
