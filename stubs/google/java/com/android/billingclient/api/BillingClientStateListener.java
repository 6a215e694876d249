// Stand-in for Google Play Billing's BillingClientStateListener (billing library not served).
package com.android.billingclient.api;

/**
 * Reports the end of BillingClient.startConnection.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
