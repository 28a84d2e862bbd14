/*
 * Loads colour themes from a themes.json definition and hands out the current one through a
 * process-wide singleton. The constructor first tries themes.json in the app's Themes storage
 * directory and falls back to the bundled asset copy. loadThemes parses named hex colours into a
 * shared map, then builds one Theme per enabled definition, resolving every colour name to an int
 * at construction time. Each Theme groups selector, game, dialog and web styles whose inner
 * classes call back into the enclosing Theme for colour lookup and image opening, and the selected
 * theme name is persisted in preferences and cached in currentTheme.
 */
package com.syvorio.jigsawgenius;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import app.util.BitmapDecoder;
import app.util.FileUtils;
import app.util.JsonUtils;
import app.util.Size;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ThemeManager {

    /**
     * State lists for ColorStateList: the first entry matches when the view is enabled, the
     * second, a negated attribute, when it is not; selectedTints does the same for the selected
     * state.
     */
    private static final int[][] enabledTints = new int[][] {
            new int[] { android.R.attr.state_enabled },  // Enabled
            new int[] { -android.R.attr.state_enabled }   // Disabled
    };

    private static final int[][] selectedTints = new int[][] {
            new int[] { android.R.attr.state_selected },  // Selected
            new int[] { -android.R.attr.state_selected }   // Not selected
    };

    /**
     * Shared fallback for missing sub-objects, so optString reads on it yield empty strings and
     * colour lookups end in opaque black.
     */
    private static final JSONObject emptyJson = new JSONObject();

    /**
     * One parsed theme; all colours are resolved to ints when it is built, so later changes to the
     * shared colour map do not affect it.
     */
    public static class Theme {
        final String name;
        private final String thumbnail;
        public final ThemeSelectorStyle selectorStyle;
        public final ThemeGameStyle gameStyle;
        public final ThemeDialogStyle dialogStyle;
        public final ThemeWebStyle webStyle;
        /** Callout, hint and message colours, taken from the dialog style. */
        public final Colors currentTheme;
        /** Colours of the play dialog's controls, taken from the dialog style. */
        public final DialogColors dialogColors;
        /**
         * Gallery backgrounds come from the selector style's gallery section.
         */
        public final GalleryBackground galleryBackground = new GalleryBackground();

        /**
         * Four dialog-style colours copied once at construction.
         */
        public static class Colors {
            public final int fillColor;
            public final int strokeColor;
            public final int textColor;
            public final int accentColor;

            Colors(ThemeDialogStyle dialog) {
                fillColor = dialog.background;
                strokeColor = dialog.border;
                textColor = dialog.text;
                accentColor = dialog.buttonAccent;
            }
        }

        public static class DialogColors {
            public final int textColor;
            public final int disabledTextColor;
            public final int buttonColor;
            public final int selectedButtonColor;
            public final int borderColor;
            public final int iconColor;

            DialogColors(ThemeDialogStyle dialog) {
                textColor = dialog.text;
                disabledTextColor = dialog.textDisabled;
                buttonColor = dialog.buttonNormal;
                selectedButtonColor = dialog.buttonSelected;
                borderColor = dialog.border;
                iconColor = dialog.imageNormal;
            }
        }

        /**
         * Non-static inner class, so it reads selectorStyle of the Theme that created it.
         */
        public class GalleryBackground {
            public Drawable getDrawable(Context context, Size pageSize) {
                return selectorStyle.getGalleryBackground(context, pageSize);
            }
        }

        /**
         * Colours and images for the theme selector screen, with a nested gallery section; as an
         * inner class its colour lookup and image loading go through the enclosing Theme,
         * including AssetTheme's openStream.
         */
        public class ThemeSelectorStyle {
            private final String backgroundImage;
            private final String backgroundTile;
            private final int background;
            final int frameBorder;
            public final int button;

            private final String galleryTile;
            private final int galleryBackground;
            final int shadow;
            final int shadowSelected;
            final int text;
            final int textSelected;

            ThemeSelectorStyle(Map colors, JSONObject json) {
                backgroundImage = json.optString("backgroundImage");
                backgroundTile = json.optString("backgroundTile");
                background = getColor(colors, json.optString("background"));
                frameBorder = getColor(colors, json.optString("frameBorder"));
                button = getColor(colors, json.optString("button"));

                // A missing gallery object becomes emptyJson, giving empty tile names and black
                // colours instead of an exception.
                JSONObject gallery = getJsonObject(json, "gallery");
                galleryTile = gallery.optString("backgroundTile");
                galleryBackground = getColor(colors, gallery.optString("background"));
                shadow = getColor(colors, gallery.optString("shadow"));
                shadowSelected = getColor(colors, gallery.optString("shadowSelected"));
                text = getColor(colors, gallery.optString("text"));
                textSelected = getColor(colors, gallery.optString("textSelected"));
            }

            /**
             * Tries the sized background image, then the repeating tile, then the solid colour;
             * each step moves on when its drawable is null, e.g. a missing tile file ends in a
             * ColorDrawable.
             */
            Drawable getBackgroundDrawable(Context context, Size pageSize) {
                if (!backgroundImage.isEmpty()) {
                    // Without a page size the image step is skipped.
                    Drawable d = pageSize == null ? null :
                            loadSizedDrawable(context, backgroundImage, pageSize);
                    if (d != null) { return d; }
                }
                if (!backgroundTile.isEmpty()) {
                    Drawable d = loadBitmap(context, backgroundTile);
                    if (d != null) { return d; }
                }
                return new ColorDrawable(background);
            }

            public Drawable createBackground(Context context, Size pageSize) {
                return getBackgroundDrawable(context, pageSize);
            }

            /**
             * Gallery tile if it loads, else the solid gallery colour.
             */
            public Drawable getGalleryBackground(Context context, Size pageSize) {
                if (!galleryTile.isEmpty()) {
                    Drawable d = loadBitmap(context, galleryTile);
                    if (d != null) { return d; }
                }
                return new ColorDrawable(galleryBackground);
            }
        }

        /**
         * Game screen background tile and colour, plus frame and control colours.
         */
        public class ThemeGameStyle {
            private final String backgroundTile;
            private final int background;
            public final int gameFrame;
            public final int controlBackground;
            final int controlBorder;
            public final int controlButton;

            ThemeGameStyle(Map colors, JSONObject json) {
                backgroundTile = json.optString("backgroundTile");
                background = getColor(colors, json.optString("background"));
                gameFrame = getColor(colors, json.optString("gameFrame"));
                controlBackground = getColor(colors, json.optString("controlBackground"));
                controlBorder = getColor(colors, json.optString("controlBorder"));
                controlButton = getColor(colors, json.optString("controlButton"));
            }

            public Drawable getBackgroundDrawable(Context context, Size pageSize) {
                if (!backgroundTile.isEmpty()) {
                    Drawable d = loadBitmap(context, backgroundTile);
                    if (d != null) { return d; }
                }
                return new ColorDrawable(background);
            }

            /**
             * factor is unboxed to float when passed to loadScaledBitmap, so a null factor would
             * throw here; createBackground routes null to the unscaled path instead.
             */
            public Drawable getScaledBackground(Context context, Float factor) {
                if (!backgroundTile.isEmpty()) {
                    Drawable d = loadScaledBitmap(context, backgroundTile, factor);
                    if (d != null) { return d; }
                }
                return new ColorDrawable(background);
            }

            /** The tile scaled by factor, or unscaled when factor is null. */
            public Drawable createBackground(Context context, Float factor) {
                return factor == null ? getBackgroundDrawable(context, null) : getScaledBackground(context, factor);
            }
        }

        /**
         * Dialog colours, plus state lists derived from them for text, buttons and selectable
         * controls.
         */
        public class ThemeDialogStyle {
            public final int background;
            public final int border;
            final int shadow;
            public final ColorStateList textColors;
            public final int text;
            public final int textDisabled;
            final int warningText;
            final int errorText;
            final ColorStateList buttonColors;
            public final int buttonNormal;
            public final int buttonAccent;
            final int imageNormal;
            final int imageAccent;
            public final int buttonSelected;
            final int separator;
            final int control;
            final ColorStateList controlColors;

            ThemeDialogStyle(Map colors, JSONObject json) {
                background = getColor(colors, json.optString("background"));
                border = getColor(colors, json.optString("border"));
                shadow = getColor(colors, json.optString("shadow"));
                text = getColor(colors, json.optString("text"));
                // Keeps the RGB of the text colour and sets alpha to 0x1f, e.g. 0xff202020 becomes
                // 0x1f202020, a faint version of the same colour.
                textDisabled = text & 0xffffff | 0x1f000000;
                warningText = getColor(colors, json.optString("warningText"));
                errorText = getColor(colors, json.optString("errorText"));
                textColors = new ColorStateList(ThemeManager.enabledTints,
                        new int[] {text, textDisabled});

                JSONObject button = getJsonObject(json, "button");
                buttonNormal = getColor(colors, button.optString("normal"));
                buttonAccent = getColor(colors, button.optString("accent"));
                // A disabled button uses the faint text colour, not a faded button colour.
                buttonColors = new ColorStateList(ThemeManager.enabledTints,
                        new int[] {buttonNormal, textDisabled});

                JSONObject playDlg = getJsonObject(json, "playDialog");
                imageNormal = getColor(colors, playDlg.optString("imageNormal"));
                imageAccent = getColor(colors, playDlg.optString("imageAccent"));
                buttonSelected = getColor(colors, playDlg.optString("buttonSelected"));

                JSONObject settingsDlg = getJsonObject(json, "settingsDialog");
                separator = getColor(colors, settingsDlg.optString("separator"));
                control = getColor(colors, settingsDlg.optString("control"));
                // Selected controls use the text colour; unselected ones use it at alpha 0x7f,
                // e.g. 0xff202020 gives 0x7f202020.
                controlColors = new ColorStateList(ThemeManager.selectedTints,
                        new int[] {text, text & 0xffffff | 0x7f000000});
            }
        }

        public class ThemeWebStyle {
            public final int navBarBackground;
            public final int navBarText;

            /**
             * Reads both colours straight from the theme's web object, with no nested section.
             */
            ThemeWebStyle(Map colors, JSONObject themeJson) {
                JSONObject json = themeJson;
                navBarBackground = getColor(colors, json.optString("navBarBackground"));
                navBarText = getColor(colors, json.optString("navBarText"));
            }
        }

        /**
         * name, thumbnail and the selector, game, dialog and web objects are required: a missing
         * one throws JSONException, which makes loadThemes reject the whole file.
         */
        Theme(Map colors, JSONObject json) throws JSONException {
            this.name = json.getString("name");
            this.thumbnail = json.getString("thumbnail");
            this.selectorStyle = new ThemeSelectorStyle(colors, json.getJSONObject("selector"));
            this.gameStyle = new ThemeGameStyle(colors, json.getJSONObject("game"));
            this.dialogStyle = new ThemeDialogStyle(colors, json.getJSONObject("dialog"));
            this.webStyle = new ThemeWebStyle(colors, json.getJSONObject("web"));
            // Built after dialogStyle because both read its fields; placed earlier they would
            // dereference null.
            this.currentTheme = new Colors(dialogStyle);
            this.dialogColors = new DialogColors(dialogStyle);
        }

        /**
         * Unknown or empty names resolve to opaque black 0xff000000.
         */
        int getColor(Map colors, String colorName) {
            Integer clr = (Integer) colors.get(colorName);
            return clr == null ? 0xff000000 : clr;
        }

        /**
         * Opens an image from the Themes storage directory; returns null when that directory is
         * unavailable or the file does not exist, which callers treat as a cue to fall back.
         */
        InputStream openStream(Context context, String fileName) {
            InputStream inputStream = null;
            File dir = FileUtils.getDirectory(context, "Themes");
            if (dir == null) { return inputStream; }

            // A bare name gets the extension, e.g. wood becomes wood.jpg, while wood.jpg is used
            // as is.
            if (!fileName.endsWith(".jpg")) {
                fileName = fileName + ".jpg";
            }
            File file = new File(dir, fileName);
            try {
                inputStream = new FileInputStream(file);
            } catch (FileNotFoundException nf) {
                // do nothing
            }
            return inputStream;
        }

        Drawable loadSizedDrawable(Context context, String name, Size pageSize) {
            return null;
        }

        /**
         * Decodes a theme image into a tiling drawable, or returns null when the stream cannot be
         * opened or decoding fails.
         */
        Drawable loadBitmap(Context context, String name) {
            InputStream inputStream = null;
            Drawable drawable = null;
            try {
                inputStream = openStream(context, name);
                if (inputStream == null) {
                    return drawable;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                // Images are treated as drawn for DENSITY_HIGH, 240 dpi, and scaled to the screen
                // density, e.g. a 100 pixel tile decodes to 200 pixels on a 480 dpi device.
                options.inTargetDensity = metrics.densityDpi;
                options.inDensity = DisplayMetrics.DENSITY_HIGH;
                // RGB_565 drops alpha and uses two bytes per pixel.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bm = BitmapFactory.decodeStream(inputStream, null, options);
                if (bm == null) {
                    return drawable;
                }
                // With no density recorded, the drawable built without Resources draws the decoded
                // pixels without rescaling them again.
                bm.setDensity(Bitmap.DENSITY_NONE);
                drawable = new BitmapDrawable(null, bm);
                ((BitmapDrawable) drawable).setAntiAlias(true);
                ((BitmapDrawable) drawable).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                return drawable;
            } finally {
                // Runs on every exit, including the early null returns.
                FileUtils.closeInputStream(inputStream);
            }
        }

        /**
         * Same decoding as loadBitmap, then passes the bitmap, factor and the RGB_565 config to
         * BitmapDecoder.scaleBitmap before wrapping the result in a repeating drawable.
         */
        Drawable loadScaledBitmap(Context context, String name, float factor) {
            InputStream inputStream = null;
            Drawable drawable = null;
            try {
                inputStream = openStream(context, name);
                if (inputStream == null) {
                    return drawable;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                options.inTargetDensity = metrics.densityDpi;
                options.inDensity = DisplayMetrics.DENSITY_HIGH;
                Bitmap.Config config = options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap bm = BitmapFactory.decodeStream(inputStream, null, options);
                if (bm == null) {
                    return drawable;
                }
                bm.setDensity(Bitmap.DENSITY_NONE);
                bm = BitmapDecoder.scaleBitmap(bm, factor, config);
                drawable = new BitmapDrawable(null, bm);
                ((BitmapDrawable) drawable).setAntiAlias(true);
                ((BitmapDrawable) drawable).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                return drawable;
            } finally {
                FileUtils.closeInputStream(inputStream);
            }
        }
    }

    /**
     * Theme built from the bundled asset definitions; its openStream override makes every image
     * lookup of its styles read from the assets' Themes folder.
     */
    private static class AssetTheme extends Theme {

        AssetTheme(Map colors, JSONObject json) throws JSONException {
            super(colors, json);
        }

        @Override
        protected InputStream openStream(Context context, String fileName) {
            InputStream inputStream = null;
            // Prefix first, then extension, e.g. wood becomes Themes/wood.jpg; an open failure
            // returns null like a missing file.
            fileName = "Themes/" + fileName;

            if (!fileName.endsWith(".jpg")) {
                fileName = fileName + ".jpg";
            }
            AssetManager assets = context.getAssets();
            try {
                inputStream = assets.open(fileName);
            } catch (IOException e) {
                // do nothing
            }
            return inputStream;
        }
    }

    /**
     * Colour name to ARGB int, rebuilt by each loadThemes call and read only while Theme objects
     * are constructed.
     */
    private final Map colorMap = new HashMap();

    /**
     * volatile so the double-checked read in getInstance sees a fully constructed manager.
     */
    private volatile static ThemeManager instance = null;
    private final SharedPreferences prefs;
    /**
     * Linked map keeps themes in definition order, which indexOfCurrent relies on.
     */
    final Map themes = new LinkedHashMap();
    /**
     * Set before the asset load so loadThemes builds AssetTheme objects.
     */
    private boolean fromAssets = false;
    /**
     * Cached selection; null until getCurrentTheme or setTheme fills it.
     */
    private Theme currentTheme = null;

    /**
     * Parses hex with an optional leading #; six or fewer digits get full alpha, eight keep their
     * own, e.g. #336699 gives 0xff336699 and 80FFFFFF gives 0x80ffffff, while unparsable text
     * returns opaque black.
     */
    private int parseColor(String clrStr) {
        if (clrStr.startsWith("#")) {
            clrStr = clrStr.substring(1);
        }
        int clr = 0xff000000;
        int len = 0;
        try {
            long longClr = Long.parseLong(clrStr, 16);
            // Values needing more than 32 bits keep the opaque black default.
            if ((longClr & 0xFFFFFFFF00000000L) == 0) {
                clr = (int)longClr;
            }
            len = clrStr.length();
        } catch (NumberFormatException nfx) {
            return clr;
        }

        // Short values are not expanded, e.g. ff gives 0xff0000ff, opaque blue.
        if (len <= 6) {
            clr |= 0xff000000;
        }
        return clr;
    }

    /**
     * Resolves once: the saved pThemeName, "default" when unset, falling back to the "default"
     * theme when the saved name no longer exists; may still be null if neither is defined.
     */
    private Theme getCurrentTheme() {
        if (currentTheme != null) { return currentTheme; }
        String themeName = prefs.getString("pThemeName", "default");
        currentTheme = (Theme) themes.get(themeName);
        if (currentTheme != null) {
            return currentTheme;
        }
        currentTheme = (Theme) themes.get("default");
        return currentTheme;
    }

    /**
     * Creates the manager on first use, so it may load themes on the caller's thread.
     */
    public static Theme getCurrentThemeFor(Context context) {
        ThemeManager instance =  getInstance(context);
        return instance.getCurrentTheme();
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the
     * constructor's RuntimeException propagates to the caller.
     */
    public static ThemeManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ThemeManager.class) {
                if (instance == null) {
                    instance = new ThemeManager(context);
                }
            }
        }
        return instance;
    }

    /** Loads the themes at once, on the caller's thread. */
    public static void init(Context context) {
        getInstance(context);
    }

    /**
     * Builds a separate manager on a new thread and publishes it under the class lock when done;
     * if getInstance has already created one meanwhile, that one is replaced.
     */
    public static void initAsync(Context context) {
        Runnable action = () -> {
            ThemeManager tMgr = new ThemeManager(context);
            synchronized (ThemeManager.class) {
                instance = tMgr;
            }
        };
        new Thread(action).start();
    }

    private ThemeManager(Context context) {
        // Only the application context is used for preferences, files and assets.
        context = context.getApplicationContext();
        prefs = PreferenceDefaults.getPreferences(context);

        File dir = FileUtils.getDirectory(context, "Themes");
        boolean loaded = false;
        if (dir != null) {
            File file = new File(dir, "themes.json");
            JSONObject json = FileUtils.readJsonFile(file, null);
            // A file in storage is accepted only if it parses and defines a "default" theme;
            // otherwise the bundled assets are tried, where any successful parse is accepted.
            if (json != null && loadThemes(json) && themes.get("default") != null) {
                loaded = true;
            }
        }

        if (!loaded) {
            this.fromAssets = true;
            AssetManager assets = context.getAssets();
            InputStream inStream = null;
            try {
                inStream = assets.open("Themes/themes.json");
                JSONObject json = FileUtils.readJson(inStream, null);
                if (json != null) {
                    loaded = loadThemes(json);
                }
            } catch (IOException io) {
                // loaded stays false
            } finally {
                FileUtils.closeInputStream(inStream);
            }
        }

        // With neither source loaded the manager cannot be created; getInstance callers receive
        // this exception.
        if (!loaded) {
            throw new RuntimeException("Failed to load Themes definitions");
        }
    }

    /**
     * Never returns null: a missing or non-object child becomes the shared emptyJson.
     */
    private static JSONObject optObject(JSONObject parent, String name) {
        JSONObject child = parent.optJSONObject(name);
        return child == null ? emptyJson : child;
    }

    static JSONObject getJsonObject(JSONObject parent, String name) {
        return optObject(parent, name);
    }

    /**
     * Returns false on any JSONException, e.g. a missing colors, themes or definitions key, or a
     * theme lacking a required field; both maps are cleared first so a retry from assets starts
     * empty.
     */
    private boolean loadThemes(JSONObject json) {
        colorMap.clear();
        themes.clear();
        try {
            JSONObject colors = json.getJSONObject("colors");
            // An "android" block inside colors is merged into the colour set before parsing.
            JSONObject androidColors = colors.optJSONObject("android");
            if (androidColors != null) {
                JsonUtils.merge(colors, androidColors, true);
            }
            Iterator<String> iterator = colors.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String clrStr = colors.optString(key);
                // Empty colour strings are skipped, so those names resolve to black later.
                if (clrStr.isEmpty()) { continue; }
                Integer clr = parseColor(clrStr);
                colorMap.put(key, clr);
            }

            JSONObject themesDef = json.getJSONObject("themes");
            JSONObject template = optObject(themesDef, "template");
            // The template may carry its own android block, merged into it once before any theme
            // uses it.
            JSONObject androidTemplate = template.optJSONObject("android");
            if (androidTemplate != null) {
                JsonUtils.merge(template, androidTemplate, true);
            }

            JSONArray themesArray = themesDef.getJSONArray("definitions");
            // Non-object array entries are skipped.
            for (int i=0; i < themesArray.length(); i++) {
                JSONObject themeObj = themesArray.optJSONObject(i);
                if (themeObj == null) { continue; }
                // Each definition merges its own android block, then the template, and only then
                // is checked for enabled and name.
                JSONObject androidTheme = themeObj.optJSONObject("android");
                if (androidTheme != null) {
                    JsonUtils.merge(themeObj, androidTheme, true);
                }
                JsonUtils.merge(themeObj, template, false);

                // Themes marked "enabled": false or without a name are dropped; a later definition
                // with a repeated name replaces the earlier Theme but keeps the earlier position
                // in the linked map.
                if (!themeObj.optBoolean("enabled", true)) { continue; }

                String themeName = themeObj.optString("name");
                if (themeName.isEmpty()) { continue; }
                Theme newTheme = this.fromAssets ? new AssetTheme(colorMap, themeObj) :
                        new Theme(colorMap, themeObj);
                themes.put(themeName, newTheme);
            }
        } catch (JSONException je) {
            Log.e("ThemeManager", "Invalid Themes.json file");
            return false;
        }
        return true;
    }

    /**
     * Position of the selected theme in definition order, compared by name; 0 when nothing is
     * selected yet or it is not found, e.g. themes default, dark, wood with wood selected give 2.
     */
    int indexOfCurrent() {
        if (currentTheme == null) { return 0; }
        int result = 0;
        Iterator<Theme> iterator = themes.values().iterator();
        while(iterator.hasNext()) {
            Theme theme = iterator.next();
            if (theme.name.equals(currentTheme.name)) {
                return result;
            }
            result += 1;
        }
        return 0;
    }

    /**
     * Unknown names are ignored; a known one becomes current at once and is saved with apply,
     * which writes asynchronously.
     */
    void setTheme(String themeName) {
        Theme theme = (Theme) themes.get(themeName);
        if (theme == null) { return; }
        currentTheme = theme;
        prefs.edit().putString("pThemeName", themeName).apply();
    }
}
