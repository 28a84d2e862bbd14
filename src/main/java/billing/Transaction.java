/*
 * Records the money side of one finished purchase; it is built through Builder and passed on to
 * purchase listeners. Builder takes the market, transaction id and price, defaults the currency to
 * USD and the source to the market, and build copies everything into a new Transaction. For a
 * positive price whose string holds more than digits and separators, build also splits the price
 * into tax, the store commission (kept in shipping) and net revenue. It uses global billing rules,
 * which per-country rules can override.
 */
package billing;

import android.content.Context;

import com.syvorio.jigsawgenius.RulesCache;

import app.util.Strings;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Holds the details of a completed purchase transaction.
 */
public final class Transaction {
  public String priceString;
  public double price = 0;
  /**
   * build always overwrites this default with the builder's value, which is itself USD when none
   * is given.
   */
  public String currencyCode = "USD";
  public final String market;
  public String source;
  /**
   * Private; set only through setCountryCode and shown only in toString.
   */
  private String countryCode = "";
  public double tax = 0;
  /**
   * Holds the store commission, not a delivery cost: build sets it to the commission rate times
   * the price after tax.
   */
  public double shipping = 0;
  /**
   * Price minus tax and commission, left unrounded, so it can carry floating-point residue.
   */
  public double revenue = 0;
  public int freeImages = 0;
  public int coinsUsed = 0;
  public String coupon;
  public String reference;
  public final String transactionId;

  static void setCountryCode(final Transaction t, final String code) {
    t.countryCode = code;
  }

  /**
   * Null arguments become empty strings, which toString then leaves out.
   */
  public void setCouponAndReference(String code, String referral) {
    coupon = Strings.nullToEmpty(code);
    reference = Strings.nullToEmpty(referral);
  }

  @Override
  public String toString() {
    String info = "Transaction{" +
        "market=" + market +
        ", source=" + source +
        ", countryCode=" + countryCode +
        ", priceString=" + priceString +
        ", price=" + price +
        ", currencyCode=" + currencyCode +
        ", tax=" + tax +
        ", shipping=" + shipping +
        ", freeImages=" + freeImages +
        ", coinsUsed=" + coinsUsed +
        ", revenue=" + revenue +
        ", transactionId=" + transactionId;
    // Coupon and reference are appended only when non-empty; the builder starts both as empty
    // strings.
    if (!coupon.isEmpty()) {
      info += ", coupon=" + coupon;
    }
    if (!reference.isEmpty()) {
      info += ", reference=" + reference;
    }
    return info + "}";
  }

  private Transaction(String market, String transactionId) {
    this.market = market;
    this.transactionId = transactionId;
  }

  public static class Builder {

    private final String market;
    private final String transactionId;
    private final double price;
    private final String priceString;
    private final String currencyCode;
    private String source;
    private int freeImages = 0;
    private int coinsUsed = 0;
    private String reference = "";
    private String coupon = "";
    private String countryCode = "";

    /**
     * A null or empty currency becomes USD and a null transaction id becomes empty; source starts
     * as the market until source() overrides it.
     */
    public Builder(String market, String tid, String priceString,
                   double price, String currencyCode) {
      this.market = market;
      this.transactionId = Strings.nullToEmpty(tid);
      this.priceString = priceString;
      this.price = price;
      this.currencyCode = !Strings.isNotEmpty(currencyCode) ? "USD" : currencyCode;
      this.source = market;
    }

    /**
     * Copies the formatted price, amount and currency from a cached price entry.
     */
    public Builder(String market, String tid, PriceCache.PriceInfo prod) {
      this(market, tid, prod.formattedPrice, prod.amount, prod.currencyCode);
    }

    public Builder freeImages(int count) {
      this.freeImages = count;
      return this;
    }

    public Builder coinsUsed(int count) {
      this.coinsUsed = count;
      return this;
    }

    public Builder source(String source) {
      this.source = source;
      return this;
    }

    public Builder coupon(String coupon) {
      this.coupon = coupon;
      return this;
    }

    public Builder reference(String reference) {
      this.reference = reference;
      return this;
    }

    public Builder countryCode(String countryCode) {
      this.countryCode = countryCode;
      return this;
    }

    /**
     * Scales by 10 to the power of places, then rounds to the nearest value with halves going up.
     * For example, 0.1999 with places 2 gives round(19.99) = 20, so 0.2. Any places value below 2
     * still scales by 10.
     */
    private double roundTo(double value, int places) {
      double p10 = 10;
      for (int i = 1; i < places; i++) {
        p10 *= 10;
      }
      return Math.round(value * p10) / p10;
    }

    public Transaction build(Context context) {
      Transaction t = new Transaction(market, transactionId);
      t.priceString = priceString;
      t.price = price;
      t.currencyCode = currencyCode;
      t.freeImages = freeImages;
      t.coinsUsed = coinsUsed;
      t.source = source;
      t.coupon = coupon;
      t.reference = reference;

      // The split runs only for a positive price whose string holds more than digits and
      // separators, e.g. "€1.20" but not "1.20"; otherwise tax, shipping and revenue stay 0.
      if (price > 0 && !priceString.matches("^[.,0-9]+$")) {
        JSONObject billingRules = RulesCache.get(context, null, "billingRules");
        double tax = billingRules.optDouble("tax", 0);
        double cut = billingRules.optDouble("commission", .3);
        // A missing country falls back to the device locale's country before the per-country rules
        // are looked up.
        if (Strings.isNullOrEmpty(countryCode)) {
          countryCode = Locale.getDefault().getCountry();
        }
        if (Strings.isNotEmpty(countryCode)) {
          final JSONObject countryRules = billingRules.optJSONObject(countryCode);
          if (countryRules != null) {
            tax = countryRules.optDouble("tax", tax);
            cut = countryRules.optDouble("commission", cut);
          }
        }

        // Tax is a rate included in the price, so the pre-tax price is price / (1 + tax); a rate
        // of -1 would make n zero, so 1 is used instead. Example: price 1.20, tax 0.2 and
        // commission 0.3 give tax 0.20, shipping 1.00 × 0.3 = 0.30 and revenue of about 0.70.
        double n = 1 + tax;
        if (n == 0) {
          n = 1;
        }
        t.tax = roundTo(t.price - t.price / n, 2);
        t.shipping = roundTo((t.price - t.tax) * cut, 2);
        t.revenue = t.price - t.tax - t.shipping;
      }
      // Copied after the locale fallback above, so the transaction carries the country used.
      setCountryCode(t, countryCode);
      return t;
    }
  }
}
