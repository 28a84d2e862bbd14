/*
 * Checks how EntitlementManager stores and reads per-pack entitlement states under pack uids, and
 * how applyPolicy and initFromFirstUsed derive those states from the catalogue. Each test resets
 * the data singletons first, so the manager and Catalogue are built on this test's application and
 * preferences. Some tests also write a downloaded catalogue into the app's Json directory and
 * reload Catalogue before asking the manager. As the tests use them, 2 is purchased, 4 is granted
 * by the catalogue, and 0x1000 is the deferred flag.
 */
package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.FileUtils;

/** The entitlement states as ContentLoader and the billing code set and read them. */
@RunWith(RobolectricTestRunner.class)
public class EntitlementManagerTest {
    /** A downloaded catalogue: two promo packs with nested promo keys, and two packs once free. */
    private static final String DOWNLOADED_CATALOGUE = "{'version': 2, 'motd': {'messages': []},"
            + " 'themePacks': {'packs': ["
            + "  {'uid': 'colours_2', 'name': 'Colours', 'published': true, 'promo': {'enabled': true}},"
            + "  {'uid': 'shapes_1', 'name': 'Shapes', 'published': true, 'promo': {'enabled': true}},"
            + "  {'uid': 'colours_2.extra', 'name': 'Colours extra', 'published': true, 'promo': {'enabled': true}},"
            + "  {'uid': 'shapes_1.extra', 'name': 'Shapes extra', 'published': true, 'promo': {'enabled': true}},"
            + "  {'uid': 'classic_3', 'name': 'Classic', 'published': true, 'wasFree': true,"
            + "   'lifecycle': [{'from': '01/01/20', 'to': '01/01/25'}]},"
            + "  {'uid': 'older_4', 'name': 'Older', 'published': true, 'wasFree': true,"
            + "   'lifecycle': [{'from': '01/01/20', 'to': '01/01/24'}]}]}}";

    private Application app;
    private EntitlementManager entitlements;
    /**
     * Set only by loadDownloadedCatalogue; null tells the teardown there is no file to delete.
     */
    private File downloaded;

    @Before
    public void setUp() throws Exception {
        // Must run before getInstance, or the manager could be one kept from an earlier test and
        // still holding that test's preferences.
        DataSingletons.reset();
        app = RuntimeEnvironment.getApplication();
        entitlements = EntitlementManager.getInstance(app);
    }

    @After
    public void removeDownloadedCatalogue() throws Exception {
        if (downloaded != null) downloaded.delete();
        // Drops this test's manager and catalogue so the next test cannot see the states set here.
        DataSingletons.reset();
    }

    private void loadDownloadedCatalogue() throws Exception {
        // Catalogue.reload reads the catalogue from here; writing JSONObject's toString turns the
        // single-quoted literal into standard double-quoted JSON.
        downloaded = new File(FileUtils.getDirectory(app, "Json"), "catalogue.json");
        downloaded.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(downloaded)) {
            writer.write(new JSONObject(DOWNLOADED_CATALOGUE).toString());
        }
        Catalogue.reload(app);
    }

    private static PuzzlePack installed(String uid) throws Exception {
        // A minimal installed pack carrying only the upper-case "UID" key and a name, enough for
        // applyPolicy to match it against catalogue uids.
        return PuzzlePack.fromJson(new JSONObject().put("UID", uid).put("name", uid).toString());
    }

    @Test
    public void packsWithoutAnEntitlementAreStaleAndPurchasedOnesAreKept() throws Exception {
        // No downloaded file is written here, so the reload uses whatever catalogue it finds
        // without one.
        Catalogue.reload(app);
        entitlements.setState("colours_2", 2);
        PuzzlePack shapes = installed("shapes_1");
        PuzzlePack colours = installed("colours_2");
        PuzzlePack other = installed("other_9");

        // applyPolicy returns the installed packs left without any entitlement; only other_9 has
        // neither a purchase nor a catalogue grant.
        List stale = entitlements.applyPolicy(Catalogue.instance, Arrays.asList(shapes, colours, other));

        // shapes_1 is granted by the catalogue (state 4), colours_2 is purchased (state 2).
        assertEquals(Arrays.asList(other), stale);
        assertEquals(4, entitlements.getState("shapes_1", 0));
        assertTrue(entitlements.isLocked("colours_2"));
    }

    @Test
    public void firstUseGrantsThePacksThatWereFreeThenAsDeferred() throws Exception {
        loadDownloadedCatalogue();
        long firstUsed = new java.text.SimpleDateFormat("dd/MM/yy").parse("01/06/24").getTime();
        // commit rather than apply, so the value is on disk before initFromFirstUsed reads it.
        PreferenceDefaults.getPreferences(app).edit().putLong("pFirstUsed", firstUsed).commit();

        entitlements.initFromFirstUsed();

        // First use on 1 June 2024 falls inside classic_3's window (01/01/20 to 01/01/25), so it
        // gets 4 | 0x1000 = 4100. older_4's window ended on 01/01/24, before first use, so it
        // stays 0.
        assertEquals(4 | 0x1000, entitlements.getState("classic_3", 0));
        assertTrue(EntitlementManager.hasDeferredFlag(entitlements.getState("classic_3", 0)));
        assertEquals(0, entitlements.getState("older_4", 0));
    }

    @Test
    public void nestedPromoKeyIsDismissedUnlessOneOfItsPartsIsHeld() throws Exception {
        loadDownloadedCatalogue();
        entitlements.setState("colours_2", 8);
        entitlements.setState("shapes_1", 2);

        // With no installed packs, only the catalogue's promo keys are affected. The state of 8 on
        // colours_2 carries over to colours_2.extra, while a state of 2 on shapes_1 leaves
        // shapes_1.extra at 0.
        entitlements.applyPolicy(Catalogue.instance, Arrays.asList());

        assertEquals(8, entitlements.getState("colours_2.extra", 0));
        assertEquals(0, entitlements.getState("shapes_1.extra", 0));
    }

    @Test
    public void noAdsEntitlementTurnsAdsOff() throws Exception {
        Catalogue.reload(app);
        ConsentManager consent = ConsentManager.getInstance(app);
        assertTrue(consent.areAdsEnabled());
        assertEquals("active", entitlements.toJson().getString("ads"));

        // The ConsentManager was fetched before this state was set, yet its answer changes, so its
        // answer is not fixed when the manager is created.
        entitlements.setState("no_ads", 2);

        assertFalse(consent.areAdsEnabled());
        assertEquals("inactive", entitlements.toJson().getString("ads"));
    }
}
