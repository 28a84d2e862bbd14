package shop;

/**
 * Implemented by the activity that hosts the shop dialog; the shop page's bridge calls reach it
 * here.
 */
public interface ShopListener {

    /**
     * Downloads a free puzzle pack.
     *
     * @param uid         The pack's uid alias.
     * @param ed          The number the page passes with it.
     * @param referrer    Where the shop was opened from.
     * @param couponCode  The coupon the shop was opened with, if any.
     */
    void onDownloadFree(String uid, long ed, String referrer, String couponCode);

    /**
     * Buys a puzzle pack.
     *
     * @param uid         The pack's uid alias (the sku).
     * @param iap         The price kind.
     * @param type        Puzzle type.
     * @param cols        Number of columns.
     * @param referrer    Where the shop was opened from.
     * @param couponCode  The coupon the shop was opened with, if any.
     */
    void onPurchase(String uid, long iap, int type, int cols, String referrer, String couponCode);

    /**
     * Removes a puzzle pack.
     */
    void onRemove(String uid);

    /**
     * Restores a previous purchase.
     */
    void onRestore(String uid, long iap);
}
