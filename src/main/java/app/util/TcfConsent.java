/*
 * Derives an ad-serving level from IAB TCF consent strings stored in SharedPreferences.
 * getAdsConsentStatus first short-circuits on the caller's flags. Then, only where GDPR applies,
 * it tests personalised consent and falls back to non-personalised consent. Both tests read the
 * same four '0'/'1' strings and look up vendor 755 in them. Both also require purposes 2, 7, 9 and
 * 10 under consent or legitimate interest, differing only in which purposes need explicit consent.
 */
package app.util;

import android.content.SharedPreferences;

import java.util.List;

/**
 * TCF Consent Utility functions
 */
public abstract class TcfConsent {

    public static enum AdsStatus {
        UNKNOWN,
        ADS_NOT_REQUIRED,
        CANNOT_REQUEST,
        LIMITED_ADS,
        NON_PERSONALISED_ADS,
        NO_RESTRICTIONS;

        /**
         * This relies on declaration order, so LIMITED_ADS.isAtLeast(CANNOT_REQUEST) is true, and
         * reordering the constants changes every comparison.
         */
        public boolean isAtLeast(AdsStatus status) {
            return compareTo(status) >= 0;
        }

        public boolean isCannotRequest() {
            return CANNOT_REQUEST == this;
        }

        public String getDescription() {
            switch (this) {
                case UNKNOWN: return "Unknown";
                case ADS_NOT_REQUIRED: return "Ads not required";
                case CANNOT_REQUEST: return "Cannot request";
                case LIMITED_ADS: return "Limited ads";
                case NON_PERSONALISED_ADS: return "Non personalised ads";
                default: return "No restrictions";
            }
        }
    }

    public static AdsStatus getAdsConsentStatus(boolean adsRequired, boolean canRequestAds, SharedPreferences prefs) {
        // The order of checks sets precedence: "ads not required" beats "cannot request", which
        // beats any consent data.
        if (!adsRequired) return AdsStatus.ADS_NOT_REQUIRED;
        if (!canRequestAds) return AdsStatus.CANNOT_REQUEST;

        AdsStatus adsStatus = AdsStatus.NO_RESTRICTIONS;
        // When GDPR does not apply, or its flag is missing, the consent strings are never read and
        // the result stays NO_RESTRICTIONS.
        if (isGdprApplicable(prefs) && !hasPersonalisedAdsConsent(prefs)) {
            adsStatus = hasNonPersonalisedAdsConsent(prefs) ? AdsStatus.NON_PERSONALISED_ADS : AdsStatus.LIMITED_ADS;
        }

        return adsStatus;
    }

    public static boolean hasPersonalisedAdsConsent(SharedPreferences prefs) {
        // nullToEmpty covers a null stored value, and a missing or short string makes every lookup
        // false.
        String purposesConsent = Strings.nullToEmpty(prefs.getString("IABTCF_PurposeConsents", ""));
        String vendorsConsent = Strings.nullToEmpty(prefs.getString("IABTCF_VendorConsents", ""));
        String vendorsLi = Strings.nullToEmpty(prefs.getString("IABTCF_VendorLegitimateInterests", ""));
        String purposesLi = Strings.nullToEmpty(prefs.getString("IABTCF_PurposeLegitimateInterests", ""));

        int ourVendor = 755;
        boolean hasOurVendorConsent = hasConsentAt(vendorsConsent, ourVendor);
        boolean hasOurVendorLi = hasConsentAt(vendorsLi, ourVendor);
        // Purposes 1, 3 and 4 need explicit purpose consent together with vendor consent.
        return allPurposesConsented(TripleLists.of(1, 3, 4), purposesConsent, hasOurVendorConsent) &&
                allVendorsConsentedOrLegit(QuadLists.of(2, 7, 9, 10), purposesConsent,
                        purposesLi, hasOurVendorConsent, hasOurVendorLi);
    }

    public static boolean hasNonPersonalisedAdsConsent(SharedPreferences prefs) {
        String purposesConsent = Strings.nullToEmpty(prefs.getString("IABTCF_PurposeConsents", ""));
        String vendorsConsent = Strings.nullToEmpty(prefs.getString("IABTCF_VendorConsents", ""));
        String vendorsLi = Strings.nullToEmpty(prefs.getString("IABTCF_VendorLegitimateInterests", ""));
        String purposesLi = Strings.nullToEmpty(prefs.getString("IABTCF_PurposeLegitimateInterests", ""));

        int ourVendor = 755;
        boolean hasOurVendorConsent = hasConsentAt(vendorsConsent, ourVendor);
        boolean hasOurVendorLi = hasConsentAt(vendorsLi, ourVendor);
        // Here only purpose 1 needs explicit consent.
        return allPurposesConsented(List.of(1), purposesConsent, hasOurVendorConsent) &&
                allVendorsConsentedOrLegit(QuadLists.of(2, 7, 9, 10), purposesConsent,
                        purposesLi, hasOurVendorConsent, hasOurVendorLi);
    }

    private static boolean hasConsentAt(String consentChoices, int position) {
        // Positions are 1-based, so position 755 reads index 754; a string shorter than the
        // position counts as no consent.
        return consentChoices.length() >= position && consentChoices.charAt(position - 1) == '1';
    }

    private static boolean allPurposesConsented(List<Integer> purposes, String purposesConsent, boolean hasOurVendorConsent) {
        // Without vendor consent no purpose can pass, so the loop is skipped.
        if (!hasOurVendorConsent) return false;
        boolean hasPurposesConsent = true;
        for (int purpose : purposes) {
            if (!hasConsentAt(purposesConsent, purpose)) {
                hasPurposesConsent = false;
                break;
            }
        }
        return hasPurposesConsent;
    }

    private static boolean allVendorsConsentedOrLegit(List<Integer> purposes, String purposesConsent,
                                               String purposesLi, boolean hasOurVendorConsent, boolean hasOurVendorLi) {
        if (!hasOurVendorConsent && !hasOurVendorLi) return false;
        boolean hasPurposesConsent = true;
        for (int purpose : purposes) {
            // Each purpose passes through vendor consent with purpose consent, or through vendor
            // legitimate interest with purpose legitimate interest. For example, vendor legitimate
            // interest plus purpose consent alone fails.
            if (!((hasOurVendorConsent && hasConsentAt(purposesConsent, purpose)) ||
                    (hasOurVendorLi && hasConsentAt(purposesLi, purpose)))) {
                hasPurposesConsent = false;
                break;
            }
        }
        return hasPurposesConsent;
    }

    public static boolean isGdprApplicable(SharedPreferences prefs) {
        // Only a stored value of exactly 1 counts; a missing key defaults to 0.
        return 1 == prefs.getInt("IABTCF_gdprApplies", 0);
    }

}
