// Stand-in for the Amazon Appstore SDK (com.amazon.device.iap), which is not served: called members only.
package com.amazon.device.iap.model;

import java.util.Date;

public final class Receipt {
    private final String receiptId;
    private final String sku;
    private final ProductType productType;
    private final Date purchaseDate;
    /**
     * This stub takes cancellation as a plain flag, while the SDK's receipt derives isCanceled
     * from a cancel date that it also exposes.
     */
    private final boolean canceled;

    public Receipt(String receiptId, String sku, ProductType productType, Date purchaseDate, boolean canceled) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.productType = productType;
        this.purchaseDate = purchaseDate;
        this.canceled = canceled;
    }

    public String getReceiptId() {
        return receiptId;
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public boolean isCanceled() {
        return canceled;
    }
}
