/*
 * Holds the details of one purchase from the moment payment starts until its receipt is matched,
 * and lets them be written to and rebuilt from JSON. A context is built from the purchase
 * arguments, or restored from the object toJson produced. buildKey gives the lookup string that
 * payment results are matched against. buildParams gives the comma-separated pass-through text
 * sent with the payment, and isExpired ages the context out against a fixed lifetime.
 */
package billing;

import app.util.DateTimeUtils;
import app.util.Strings;

import java.util.Date;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of a purchase in progress, kept from the start of the payment
 * until its result is matched and verified.
 */
public final class BillingContext {

    /**
     * Three hours as converted by DateTimeUtils; isExpired adds it to createDate.
     */
    private static final long CONTEXT_LIFETIME = DateTimeUtils.hoursToMillis(3);

    /**
     * Unlike the other fields this one is not final, so it can be reassigned after construction.
     */
    String sku;
    final String uidAlias;
    final int freeImages;
    final int coinsSpent;
    final String reference;
    final String coupon;
    final long createDate;

    BillingContext(String sku,
                   String uidAlias,
                   int freeImages,
                   int coinsSpent,
                   String reference,
                   String coupon) {

        this.sku = sku;
        this.uidAlias = uidAlias;
        this.freeImages = freeImages;
        this.coinsSpent = coinsSpent;
        // Null reference and coupon become empty, so toJson's isEmpty checks and toString never
        // meet null.
        this.reference = Strings.nullToEmpty(reference);
        this.coupon = Strings.nullToEmpty(coupon);
        // Wall-clock creation time in epoch milliseconds; it takes part in equals and hashCode, so
        // two contexts built from the same arguments at different moments are unequal.
        this.createDate = new Date().getTime();
    }

    BillingContext(String sku, int images, int coins, String ref, String coupon) {
        // Self-aliased form: the SKU doubles as the UID alias.
        this(sku, sku, images, coins, ref, coupon);
    }

    /**
     * Inverse of toJson: sku, uidAlias, freeImages, coinsSpent and createDate are required and
     * make getString/getInt/getLong throw JSONException when absent. ref and coupon are optional
     * because toJson omits them when empty, and optString then gives "". The "id" written by
     * toJson is not read back.
     */
    BillingContext(JSONObject data) throws JSONException {

        sku = data.getString("sku");
        uidAlias = data.getString("uidAlias");
        freeImages = data.getInt("freeImages");
        coinsSpent = data.getInt("coinsSpent");
        createDate = data.getLong("createDate");
        reference = data.optString("ref");
        coupon = data.optString("coupon");
    }

    public String buildKey() {
        // Only sku, uidAlias and coinsSpent form the key, so two contexts that differ only in free
        // images, date, reference or coupon share one key.
        return Strings.join(":", sku, uidAlias, coinsSpent);
    }

    /**
     * Each vararg is appended as its own comma-separated item, so keys and values are passed as
     * separate strings. Example: uidAlias "pack1", coinsSpent 5, freeImages 0 and ("userId",
     * "abc") give "uid,pack1,coinsSpent,5,userId,abc". Zero counts are left out entirely.
     */
    public String buildParams(String... kvPairs) {

        StringBuilder builder = new StringBuilder(128);

        builder.append("uid")
                .append(',')
                .append(uidAlias);

        if (coinsSpent > 0) {
            builder.append(',')
                    .append("coinsSpent")
                    .append(',')
                    .append(coinsSpent);
        }

        if (freeImages > 0) {
            builder.append(',')
                    .append("freeImages")
                    .append(',')
                    .append(freeImages);
        }

        for (String kv : kvPairs) {
            builder.append(',')
                    .append(kv);
        }

        return builder.toString();
    }

    /**
     * @return True if the context was created more than its lifetime before the given date.
     */
    public boolean isExpired(Date when) {
        // Strict comparison: exactly at createDate plus the lifetime the context is still live;
        // one millisecond later it is expired.
        return (createDate + CONTEXT_LIFETIME < when.getTime());
    }

    JSONObject toJson(String sessionId) throws JSONException {

        JSONObject jsonData;

        jsonData = new JSONObject()
                .put("id", sessionId)
                .put("sku", sku)
                .put("uidAlias", uidAlias)
                .put("freeImages", freeImages)
                .put("coinsSpent", coinsSpent);

        // Empty reference and coupon are omitted, and the JSON constructor reads them back as
        // empty strings.
        if (!reference.isEmpty()) {
            jsonData.put("ref", reference);
        }

        if (!coupon.isEmpty()) {
            jsonData.put("coupon", coupon);
        }

        jsonData.put("createDate", createDate);

        return jsonData;
    }

    @Override
    public boolean equals(Object other) {

        BillingContext that;

        // reference and coupon are not compared, which matches hashCode leaving them out.
        return (this == other)
                || (other != null
                && BillingContext.class == other.getClass()
                && (that = (BillingContext) other).freeImages == freeImages
                && that.coinsSpent == coinsSpent
                && that.createDate == createDate
                && this.sku.equals(that.sku)
                && this.uidAlias.equals(that.uidAlias));
    }

    @Override
    public int hashCode() {
        return Objects.hash(sku, uidAlias, freeImages, coinsSpent, createDate);
    }

    @Override
    public String toString() {
        return "BillingContext{"
                + "sku='" + sku + "', "
                + "uidAlias='" + uidAlias + "', "
                + "freeImages=" + freeImages + ", "
                + "coinsSpent=" + coinsSpent + ", "
                + "createDate=" + createDate + ", "
                + "reference='" + reference + "', "
                + "coupon='" + coupon + "'"
                + '}';
    }
}
