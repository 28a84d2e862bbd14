/*
 * Holds build-wide settings: the edition, the store platform, default display options, the
 * supported language codes and the resource folder names. It also holds the display language,
 * which is chosen once when the class loads.
 */
package com.syvorio.jigsawgenius;

import android.graphics.PointF;

import java.util.Locale;
import java.util.Set;

public abstract class AppConfig {

  public static final Edition    game = Edition.JigsawGenius;
  public static final Platform   store = Platform.GOOGLE;
  /**
   * Hints and timer off, scale 0.90, pivot (0.5, 0.5).
   */
  public static final Options    defaults = new Options(false, false, 0.90f, new PointF(0.5f, 0.5f));
  public static final boolean    usesGoogleStore = store.isEnabled();

  public static final Set<String> supportedLanguages = QuadSets.of("en", "es", "fr", "de");

  public static String        language;        // The best-matching supported language, or "en" if there is none

  public static class Options {
    public Options(boolean showHints, boolean showTimer, float scale, PointF pivot) {
      this.showHints = showHints;
      this.showTimer = showTimer;
      this.scale = scale;
      this.pivot = pivot;
    }

    public final boolean showHints;
    public final boolean showTimer;
    public final float      scale;
    public final PointF     pivot;
    // Easy mode (a wide snap distance, touches accepted on locked chains) is off in every build.
    public final boolean    easyMode = false;
  }

  public static abstract class ResourcePaths {
      public static final String    folders[] = {"ThemePacks", "Resources"};
  }

  /**
   * Runs once at class load. A device language such as "es" is kept, while "pt" or a three-letter
   * code falls back to "en", so language is set before any other code can read it.
   */
  static
  {
    String    sysLang = Locale.getDefault().getLanguage();
    if (sysLang.length() != 2 || !supportedLanguages.contains(sysLang))
      sysLang = new Locale("en").getLanguage();
    language = sysLang;
  }

  /**
   * The flag lives in a static field, so it is one process-wide switch that every caller shares.
   */
  static abstract class Flag {
    private static boolean    enabled;

    public static boolean getEnabled() {
      return enabled;
    }

    public static void setEnabled(boolean enable) {
      enabled = enable;
    }
  }
}
