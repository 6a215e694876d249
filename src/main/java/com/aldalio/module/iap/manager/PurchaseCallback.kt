/*
 * Callback that BillingManager invokes after it successfully acknowledges a verified purchase that
 * was not yet acknowledged.
 */
package com.aldalio.module.iap.manager

interface PurchaseCallback {
    /**
     * Gets that purchase's token, and only when the acknowledgement result is OK.
     */
    fun onPurchaseAcknowledged(purchaseToken: String?)
}
