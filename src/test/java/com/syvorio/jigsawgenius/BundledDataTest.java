/*
 * Loads the catalogue, themes and cutters from the app's bundled data and checks the values they
 * yield. The shared singletons are reset before and after each test, so no test sees another's
 * instances. setUp also deletes a downloaded catalogue so that loading falls back to the bundled
 * one.
 */
package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.FileUtils;

/** The catalogue, themes and cutters shipped in the app, loaded as the app loads them. */
@RunWith(RobolectricTestRunner.class)
public class BundledDataTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Without this reset, a Catalogue or ThemeManager built by an earlier test would be reused
        // instead of being loaded again.
        DataSingletons.reset();
        app = RuntimeEnvironment.getApplication();
        // A downloaded catalogue left by another test would be preferred to the bundled one.
        new File(FileUtils.getDirectory(app, "Json"), "catalogue.json").delete();
    }

    @After
    public void tearDown() throws Exception {
        DataSingletons.reset();
    }

    @Test
    public void bundledCatalogueListsItsPacksAndMessages() {
        // reload fills the static instance, which is read straight afterwards.
        Catalogue.reload(app);
        Catalogue catalogue = Catalogue.instance;

        // This holds only because setUp removed any downloaded catalogue.
        assertTrue(catalogue.isLoadedFromAssets());
        ThemePack colours = catalogue.getPack("colours_2");
        assertEquals("Colours", colours.getName());
        assertEquals(3, colours.getPictureCount());
        assertEquals("colours-2.zip", colours.getPackName());
        assertTrue(catalogue.hasEntitlement("shapes_1"));
        boolean welcome = false;
        // The |= keeps scanning every message; the flag stays true once any id is "welcome".
        for (MessageOfTheDay msg : catalogue.getMessages())
            welcome |= msg.getId().equals("welcome");
        assertTrue(welcome);
    }

    @Test
    public void bundledThemesGiveEachThemeItsColoursAndTiles() {
        ThemeManager.Theme theme = ThemeManager.getCurrentThemeFor(app);
        assertEquals("default", theme.name);
        // Colours are full-alpha ARGB ints, so the top byte is ff.
        assertEquals(0xff000000, theme.dialogStyle.text);
        assertEquals(0xffF4EFE6, theme.currentTheme.fillColor);
        assertEquals(0xff2E7D32, theme.currentTheme.accentColor);
        assertTrue(theme.galleryBackground.getDrawable(app, null) instanceof BitmapDrawable);

        // After setTheme, getCurrentThemeFor returns the night theme, with a different dialog
        // background and stroke colour.
        ThemeManager.getInstance(app).setTheme("night");
        ThemeManager.Theme night = ThemeManager.getCurrentThemeFor(app);
        assertEquals(0xff263238, night.dialogStyle.background);
        assertEquals(0xffCFD8DC, night.currentTheme.strokeColor);
    }

    @Test
    public void bundledCuttersGiveEachSizeItsPiecesAndMask() {
        CutterCollection cutters = CutterCollection.getInstance(app);

        CutterCollection.Cutter cutter = cutters.getCutterByName("Wavey15x10");
        assertEquals(15, cutter.acrossPieces);
        assertEquals(10, cutter.downPieces);
        // 15 across times 10 down gives 150 pieces.
        assertEquals(150, cutter.noOfPieces);
        assertEquals(R.drawable.mask_15x10, cutter.getCutterResIds(app)[0]);
        assertEquals(8, cutter.getCoinCost(app));   // 150 pieces / coinsFactor 20, rounded

        // This cutter is 17 by 12, giving 204 pieces and its own mask.
        CutterCollection.Cutter oval = cutters.getOvalCutter(4, 0);
        assertNotNull(oval);
        assertTrue(oval.ovalCutter);
        assertEquals(17 * 12, oval.noOfPieces);
        assertEquals(R.drawable.mask_17x12, oval.getCutterResIds(app)[0]);
    }
}
