// Stand-in for Play Billing (the Play Store's billing client): a product of the catalogue that
// BillingClient.addProduct sets up; only in-app products have a one-time offer.
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Currency;

public final class ProductDetails {
    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final OneTimePurchaseOfferDetails oneTimeOffer;

    ProductDetails(String productId, String productType, String title, String description,
            OneTimePurchaseOfferDetails oneTimeOffer) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.oneTimeOffer = oneTimeOffer;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimeOffer;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        /**
         * Play Billing returns the price string the store formatted; this stub formats
         * priceAmountMicros in the device's default locale, so 1_990_000 micros in USD gives $1.99
         * under a US locale.
         */
        public String getFormattedPrice() {
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setCurrency(Currency.getInstance(priceCurrencyCode));
            return format.format(priceAmountMicros / 1_000_000.0);
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}
