/*
 * Holds a product type string, built through Builder, which checks that the type was set. The
 * constructor copies the type from the builder into a final field.
 */
package billing;

import com.android.billingclient.api.zzda;

public final class ProductParams {

    private final String productType;

    ProductParams(Builder builder, zzda access) {
        this.productType = Builder.getProductType(builder);
    }

    public static Builder newBuilder() {
        return new Builder(null);
    }

    public final String getProductType() {
        return this.productType;
    }

    public static class Builder {

        private String productType;

        Builder(zzda access) {
        }

        static String getProductType(Builder builder) {
            return builder.productType;
        }

        /**
         * A type that was never set, or was set to null, throws IllegalArgumentException.
         */
        public ProductParams build() {
            if (this.productType == null) {
                throw new IllegalArgumentException("Product type must be set");
            }
            // The type is copied here, so later builder changes leave this instance unchanged.
            return new ProductParams(this, null);
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }
    }
}
