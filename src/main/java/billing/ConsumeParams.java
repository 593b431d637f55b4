/*
 * Carries a purchase token for a consume request. Builder collects the token, and build checks
 * that it is present, creates an empty instance and stores the token through the static
 * setPurchaseToken.
 */
package billing;

import com.android.billingclient.api.zzck;

public final class ConsumeParams {

    private String purchaseToken;

    /**
     * The zzck parameter is ignored; every caller shown passes null.
     */
    ConsumeParams(zzck access) {
    }

    public static Builder newBuilder() {
        return new Builder(null);
    }

    // Lets the builder set the token on a new instance.
    static void setPurchaseToken(ConsumeParams consumeParams, String token) {
        consumeParams.purchaseToken = token;
    }

    public String getPurchaseToken() {
        return this.purchaseToken;
    }

    public static final class Builder {

        private String purchaseToken;

        Builder(zzck access) {
        }

        /**
         * Throws IllegalArgumentException when setPurchaseToken was never called or was given
         * null.
         */
        public ConsumeParams build() {
            String token = this.purchaseToken;
            if (token == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            ConsumeParams consumeParams = new ConsumeParams(null);
            ConsumeParams.setPurchaseToken(consumeParams, token);
            return consumeParams;
        }

        /**
         * A later call replaces the earlier token, and each build gives a new instance.
         */
        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }
    }
}
