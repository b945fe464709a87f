// Stand-in for the store's product details (see BillingClient).
package com.android.billingclient.api;

public class ProductDetails {
    private final String productId;
    private final String formattedPrice;

    ProductDetails(String productId, String formattedPrice) {
        this.productId = productId;
        this.formattedPrice = formattedPrice;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Play Billing's ProductDetails has no such getter: a one-time product's price comes from
     * getOneTimePurchaseOfferDetails().getFormattedPrice().
     */
    public String getFormattedPrice() {
        return formattedPrice;
    }
}
