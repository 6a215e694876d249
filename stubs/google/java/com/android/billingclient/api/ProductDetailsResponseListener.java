// Stand-in for Google Play Billing's ProductDetailsResponseListener (billing library not served).
package com.android.billingclient.api;

import java.util.List;

/**
 * Receives the answer of BillingClient.queryProductDetailsAsync.
 */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
