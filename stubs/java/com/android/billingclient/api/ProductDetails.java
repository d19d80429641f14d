/*
 * Part of the stand-in for Google Play Billing (com.android.billingclient.api), which is not served
 * here; the store is not rebuilt. See BillingClient.java.
 */
package com.android.billingclient.api;

import java.util.List;

/**
 * Unlike the library's class, this one has a public constructor so that fixed listings can be
 * built, and it carries only one-time offers.
 */
public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final List<OneTimePurchaseOfferDetails> offers;

    public ProductDetails(String productId, String productType, List<OneTimePurchaseOfferDetails> offers) {
        this.productId = productId;
        this.productType = productType;
        this.offers = offers;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return offers;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String formattedPrice;
        private final String offerToken;

        public OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode, String formattedPrice, String offerToken) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.formattedPrice = formattedPrice;
            this.offerToken = offerToken;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public String getOfferToken() {
            return offerToken;
        }

        /**
         * This always returns null, so no listing here is a rental or a preorder.
         */
        public Object getRentalDetails() {
            return null;
        }

        public Object getPreorderDetails() {
            return null;
        }
    }
}
