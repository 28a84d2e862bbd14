package billing;

import java.util.Objects;

/**
 * Composite key of a product SKU, the server UID alias it stands for,
 * and the number of free images.
 */
final class SkuKey {

    final String sku;
    final String uidAlias;
    final int freeImages;

    SkuKey(String sku, String alias, int images) {
        this.sku = sku;
        this.uidAlias = alias;
        this.freeImages = images;
    }

    /**
     * With no alias given, the SKU is its own alias.
     */
    SkuKey(String sku, int images) {
        this(sku, sku, images);
    }

    /**
     * @return True if the SKU does not equal the alias ID.
     */
    public boolean hasAlias() {
        return !this.sku.equals(this.uidAlias);
    }

    /**
     * @return True if the SKU equals the alias ID.
     */
    public boolean isSelfAliased() {
        return this.sku.equals(this.uidAlias);
    }

    @Override
    public boolean equals(Object other) {

        SkuKey that;

        // All three fields decide equality, so the same SKU with different free image counts gives
        // distinct keys, matching hashCode.
        return this == other
                || (other != null
                && SkuKey.class == other.getClass()
                && (that = (SkuKey) other).freeImages == this.freeImages
                && Objects.equals(this.uidAlias, that.uidAlias)
                && Objects.equals(this.sku, that.sku));
    }

    @Override
    public int hashCode() {
        return Objects.hash(uidAlias, sku, freeImages);
    }

    @Override
    public String toString() {
        return "SkuKey{"
                + "sku='" + sku + "', "
                + "uidAlias='" + uidAlias + "', "
                + "freeImages=" + freeImages
                + '}';
    }
}
