// Stand-in for Google Play Billing's PurchasesUpdatedListener (billing library not served).
package com.android.billingclient.api;

import java.util.List;

/**
 * Receives the outcome of a purchase flow; purchases is null when nothing was bought.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
