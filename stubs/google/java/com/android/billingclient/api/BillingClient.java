// Stand-in for Google Play Billing's BillingClient (billing library not served, no Play Store
// here): a local store that connects, knows four products, holds no purchases, and ends every
// purchase flow unpaid (USER_CANCELED).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * The store client. Every callback is posted to the main thread.
 */
public class BillingClient {
    public interface SkuType {
        String SUBS = "subs";
        String INAPP = "inapp";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    /** The store's catalogue: product id, type, billing period (subscriptions only), price. */
    private static final String[][] PRODUCTS = {
            {"premium_sub_monthly", SkuType.SUBS, "P1M", "$4.99"},
            {"premium_sub_monthly_6", SkuType.SUBS, "P6M", "$24.99"},
            {"premium_sub_yearly", SkuType.SUBS, "P1Y", "$39.99"},
            {"premium_permanent", SkuType.INAPP, null, "$99.99"},
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(ok());
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void endConnection() {
        ready = false;
    }

    /** The only feature there is, subscriptions, is supported. */
    public BillingResult isFeatureSupported(String feature) {
        return ok();
    }

    /** Answers with the catalogue's products among those asked for whose type matches. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            for (String[] row : PRODUCTS) {
                if (row[0].equals(product.productId) && row[1].equals(product.productType)) {
                    details.add(new ProductDetails(row[0], row[2], row[3]));
                }
            }
        }
        handler.post(() -> responseListener.onProductDetailsResponse(ok(), details));
    }

    /** The store holds no purchases. */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        handler.post(() -> responseListener.onQueryPurchasesResponse(ok(), new ArrayList<>()));
    }

    /** No payment can be made here, so the flow always ends as cancelled by the user. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        handler.post(() -> listener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, "No payment made"), null));
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(ok()));
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
