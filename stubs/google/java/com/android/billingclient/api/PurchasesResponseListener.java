// Stand-in for Google Play Billing's PurchasesResponseListener (billing library not served).
package com.android.billingclient.api;

import java.util.List;

/**
 * Receives the answer of BillingClient.queryPurchasesAsync.
 */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
