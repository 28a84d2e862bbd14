/*
 * Holds a purchase token built through a nested Builder. The builder stores the token, build()
 * rejects a missing one, and the static assignToken copies it into a fresh instance, so build()
 * never returns an object without a token.
 */
package app.billing;

public final class AcknowledgeParams {
    private String purchaseToken;

    AcknowledgeParams(AcknowledgeParamsMarker acknowledgeParamsMarker) {
    }

    public static Builder newBuilder() {
        return new Builder(null);
    }

    static void assignToken(AcknowledgeParams acknowledgeParams, String str) {
        acknowledgeParams.purchaseToken = str;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {
        private String purchaseToken;

        Builder(AcknowledgeParamsMarker acknowledgeParamsMarker) {
        }

        public AcknowledgeParams build() {
            // Only null is rejected here; an empty string passes and becomes the token.
            if (purchaseToken == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            AcknowledgeParams acknowledgeParams = new AcknowledgeParams(null);
            AcknowledgeParams.assignToken(acknowledgeParams, purchaseToken);
            return acknowledgeParams;
        }

        public Builder setPurchaseToken(String str) {
            purchaseToken = str;
            return this;
        }
    }
}
