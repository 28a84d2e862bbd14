/*
 * Carries a product type built through a nested Builder. build() rejects a null type, then the
 * constructor reads the builder's field through the static readProductType accessor and keeps it
 * in a final field.
 */
package app.billing;

public final class QueryProductParams {
    private final String productType;

    QueryProductParams(Builder builder, ProductParamsMarker productParamsMarker) {
        productType = Builder.readProductType(builder);
    }

    public static Builder newBuilder() {
        return new Builder(null);
    }

    public final String getProductType() {
        return productType;
    }

    public static class Builder {
        private String productType;

        Builder(ProductParamsMarker productParamsMarker) {
        }

        static String readProductType(Builder builder) {
            return builder.productType;
        }

        public QueryProductParams build() {
            if (productType == null) {
                throw new IllegalArgumentException("Product type must be set");
            }
            // The constructor copies the builder's current type, so later setProductType calls
            // leave an already built object unchanged.
            return new QueryProductParams(this, null);
        }

        public Builder setProductType(String str) {
            productType = str;
            return this;
        }
    }
}
