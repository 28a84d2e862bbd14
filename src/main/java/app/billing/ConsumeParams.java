/*
 * Holds a purchase token built through a nested Builder. The builder stores the token, build()
 * rejects a missing one, and the static assignToken copies it into a new instance, so build()
 * never returns an object without a token.
 */
package app.billing;

public final class ConsumeParams {
    private String purchaseToken;

    ConsumeParams(ConsumeParamsMarker consumeParamsMarker) {
    }

    public static Builder newBuilder() {
        return new Builder(null);
    }

    static void assignToken(ConsumeParams consumeParams, String str) {
        consumeParams.purchaseToken = str;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {
        private String purchaseToken;

        Builder(ConsumeParamsMarker consumeParamsMarker) {
        }

        public ConsumeParams build() {
            ConsumeParams consumeParams;
            // Only null is rejected here; an empty string passes and becomes the token.
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            consumeParams = new ConsumeParams(null);
            ConsumeParams.assignToken(consumeParams, purchaseToken);
            return consumeParams;
        }

        public Builder setPurchaseToken(String str) {
            purchaseToken = str;
            return this;
        }
    }
}
