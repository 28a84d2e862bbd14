/*
 * Writes the IABTCF_ consent keys straight into the app's preferences and checks the serving
 * status ConsentManager derives from them. Each test resets the singletons before and after. A
 * single ConsentManager instance is queried after each write, so its status follows the stored
 * values at each call rather than at creation.
 */
package com.syvorio.jigsawgenius;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util.TcfConsent.AdsStatus;

/** The ad serving status from the IABTCF_ values a consent form writes (Google is vendor 755). */
@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        DataSingletons.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceDefaults.getPreferences(app);
    }

    @After
    public void tearDown() throws Exception {
        DataSingletons.reset();
    }

    /**
     * Yields 800 characters, where character i stands for vendor i+1, so only character 754 can be
     * '1', and only when google is true.
     */
    private static String vendorBits(boolean google) {
        StringBuilder bits = new StringBuilder();
        for (int vendor = 1; vendor <= 800; vendor++) bits.append(google && vendor == 755 ? '1' : '0');
        return bits.toString();
    }

    /**
     * Written with commit, not apply, so the following getServingStatus sees the values
     * synchronously.
     */
    private void consent(int gdprApplies, String purposes, String purposesLi, boolean vendor, boolean vendorLi) {
        prefs.edit()
                .putInt("IABTCF_gdprApplies", gdprApplies)
                .putString("IABTCF_PurposeConsents", purposes)
                .putString("IABTCF_PurposeLegitimateInterests", purposesLi)
                .putString("IABTCF_VendorConsents", vendorBits(vendor))
                .putString("IABTCF_VendorLegitimateInterests", vendorBits(vendorLi))
                .commit();
    }

    @Test
    public void servingStatusFollowsTheStoredConsent() {
        ConsentManager consent = ConsentManager.getInstance(app);

        consent(1, "", "", false, false);                           // no consent given
        assertEquals(AdsStatus.LIMITED_ADS, consent.getServingStatus());
        // In the strings, character i is purpose i+1: consent covers purpose 1, and legitimate
        // interest covers purposes 2, 7, 9 and 10.
        consent(1, "1000000000", "0100001011", true, true);         // purpose 1, the rest by interest
        assertEquals(AdsStatus.NON_PERSONALISED_ADS, consent.getServingStatus());
        consent(1, "1111111111", "", true, false);                  // full consent
        assertEquals(AdsStatus.NO_RESTRICTIONS, consent.getServingStatus());
        // With gdprApplies 0, empty purpose strings and no vendor bit still give NO_RESTRICTIONS.
        consent(0, "", "", false, false);                           // GDPR does not apply
        assertEquals(AdsStatus.NO_RESTRICTIONS, consent.getServingStatus());
    }

    @Test
    public void noAdsEntitlementMeansNoAdsAreRequired() {
        ConsentManager consent = ConsentManager.getInstance(app);
        consent(1, "", "", false, false);

        // The entitlement outranks the LIMITED_ADS status that the same stored consent gave in the
        // first test.
        EntitlementManager.getInstance(app).setState("no_ads", 2);

        assertEquals(AdsStatus.ADS_NOT_REQUIRED, consent.getServingStatus());
    }
}
