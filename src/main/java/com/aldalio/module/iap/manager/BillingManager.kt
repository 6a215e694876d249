package com.aldalio.module.iap.manager

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.aldalio.module.iap.R
import com.aldalio.module.iap.utils.BillUtils
import com.aldalio.module.iap.utils.SecurityUtils
import com.aldalio.module.iap.view.BillFragment
import java.io.IOException

/**
 * Listens for purchase results, checks their signatures, stores the premium flag and token,
 * acknowledges purchases and refreshes the bill screen.
 */
class BillingManager(
    private val context: Context,
    private val billFrag: BillFragment?,
    private var mPurchaseCallback: PurchaseCallback?
) : PurchasesUpdatedListener {
    /**
     * Loaded once from resources and used for every purchase signature check.
     */
    private val encodedPublicKey: String

    private var mBillingClient: BillingClient?

    val productDetailList: MutableList<ProductDetails> = ArrayList()


    // set to true once the billing service is connected
    private var mIsServiceConnected = false

    private var isPremium = false


    init {
        // 用于校验购买签名的公钥
        encodedPublicKey = context.getString(R.string.gp_public_key)

        // With pending purchases enabled, purchases that are not yet paid arrive with the PENDING
        // state.
        mBillingClient = BillingClient.newBuilder(context).enablePendingPurchases()
            .setListener(this)
            .build()
        BillUtils.d(TAG, "Starting setup.")
        // Product and purchase queries run only after setup succeeds and subscriptions are
        // supported; otherwise in-app queries are skipped too.
        startServiceConnection(Runnable {
            // 支持订阅
            if (areSubscriptionsSupported()) {
                querySubProductDetails() // 查询订阅的 sku 详细信息
                queryInAppProductDetails() // 查询应用内 sku 详细信息
                // Purchase queries may finish before the product detail queries, so updateUi can
                // receive a list that is still empty or partial.
                queryPurchases(BillingClient.SkuType.SUBS) // 询问用户订阅购买
                queryPurchases(BillingClient.SkuType.INAPP) // 常规应用内购买产品的请求。
            } else {
                BillUtils.d(TAG, "Subscriptions are not supported.")
            }
        })
    }

    /**
     * Reduces the verified purchases to a premium flag and a UI state: 0 is none, 1 is purchased,
     * 2 is pending only.
     */
    private fun onPurchasesUpdated(purchases: List<Purchase>?) {
        BillUtils.d(TAG, "onPurchasesUpdated() " + purchases?.size + " isPremium: " + isPremium)
        // Once premium is set, every later update returns here, so the stored flag, token and UI
        // are not rewritten for this instance.
        if (isPremium) {
            return
        }
        var token = ""
        var hasPurchase = 0
        if (purchases != null) {
            for (purchase in purchases) {
                // The first PURCHASED entry wins and stops the loop, so a pending entry before it
                // still yields state 1.
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    isPremium = true
                    token = purchase.purchaseToken
                    hasPurchase = 1
                    break
                } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                    hasPurchase = 2
                }
            }
        }
        BillUtils.d(
            TAG,
            "onPurchasesUpdated() isPremium: $isPremium token: $token state: $hasPurchase"
        )

        // With no purchased entry this stores false and an empty token, replacing earlier stored
        // values.
        BillUtils.setPremiumUser(context, isPremium)
        BillUtils.setPurchaseToken(context, token)

        if (billFrag != null && billFrag.isAdded) {
            billFrag.updateUi(hasPurchase, productDetailList)
        }
    }

    /**
     * Start a billing services connection and perform the given action upon successful connection.
     * @param executeOnSuccess The action to perform upon successful connection.
     */
    private fun startServiceConnection(executeOnSuccess: Runnable?) {
        // Once destroy has cleared the client, no new connection is started.
        if (mBillingClient == null) return
        mBillingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                BillUtils.d(TAG, "onBillingSetupFinished(): " + billingResult.responseCode)
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true
                    // The flag is set before the action runs, so executeServiceRequest calls
                    // inside it run directly instead of opening more connections.
                    executeOnSuccess?.run()
                } else {
                    BillUtils.d(
                        TAG,
                        "onBillingSetupFinished() " + billingResult.debugMessage
                    )
                }
            }

            override fun onBillingServiceDisconnected() {
                BillUtils.d(TAG, "onBillingServiceDisconnected()")
                // Clearing the flag makes the next executeServiceRequest reconnect before running
                // its action.
                mIsServiceConnected = false
            }
        })
    }

    /**
     * Initiate the billing flow for an in-app purchase or subscription.
     */
    fun initiatePurchaseFlow(activity: Activity, productDetails: ProductDetails) {
        executeServiceRequest(Runnable {

            // Uses the first offer. In-app products have no subscription offers, so they get an
            // empty token.
            val offerToken = productDetails.subscriptionOfferDetails?.get(0)?.offerToken ?: ""
            // 指定要购买的商品报价。
            val productDetailsParams: BillingFlowParams.ProductDetailsParams =
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(productDetails)
                    .setOfferToken(offerToken)
                    .build()

            // 检索有关客户选择的产品的信息以购买。
            val flowParams: BillingFlowParams =
                BillingFlowParams.newBuilder().setProductDetailsParamsList(mutableListOf(productDetailsParams)).build()
            mBillingClient?.launchBillingFlow(activity, flowParams)
        })
    }

    /**
     * Query Google Play Billing for existing purchases.
     */
    private fun queryPurchases(productType: String) {
        executeServiceRequest(Runnable {
            val startTime = System.currentTimeMillis()
            mBillingClient?.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build()
            ) { billingResult: BillingResult, purchases: List<Purchase> ->
                BillUtils.d(
                    TAG,
                    productType + " queryPurchases() time: " + (System.currentTimeMillis() - startTime) + "ms"
                )
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Update the UI and purchases inventory with new list of purchases
                    BillUtils.d(TAG, "$productType queryPurchases() OK")
                    processPurchases(purchases)
                } else {
                    BillUtils.d(
                        TAG,
                        "$productType queryPurchases() Error: " + billingResult.responseCode
                    )
                }
                BillUtils.d(TAG, "-----------------------------------------------------------")
            }
        })
    }

    /**
     * Calls the billing client functions to query sku details for subscription SKUs.
     * SKU details are useful for displaying item names and price lists to the user, and are
     * required to make a purchase.
     */
    private fun querySubProductDetails() {
        executeServiceRequest(Runnable {
            val productList = ArrayList<QueryProductDetailsParams.Product>()
            productList.add(createProduct(PRODUCT_MONTHLY, BillingClient.SkuType.SUBS))
            productList.add(createProduct(PRODUCT_6MONTH6LY, BillingClient.SkuType.SUBS))
            productList.add(createProduct(PRODUCT_YEARLY, BillingClient.SkuType.SUBS))
            val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
            val startTime = System.currentTimeMillis()
            mBillingClient?.queryProductDetailsAsync(params) { billingResult, productDetailList ->
                BillUtils.d(
                    TAG,
                    "querySkuDetails() time: " + (System.currentTimeMillis() - startTime) + "ms"
                )
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    BillUtils.d(TAG, "querySkuDetails() " + productDetailList.size)
                    // The lambda parameter shadows the field, hence this. Results are appended
                    // without clearing, so each successful query adds its products again.
                    this.productDetailList.addAll(productDetailList)
                } else {
                    BillUtils.e(
                        TAG,
                        "querySkuDetails() Error: " + billingResult.responseCode + " " + billingResult.debugMessage
                    )
                }
            }
        })
    }

    /**
     * Calls the billing client functions to query sku details for InAppProduct SKUs.
     * SKU details are useful for displaying item names and price lists to the user, and are
     * required to make a purchase.
     */
    private fun queryInAppProductDetails() {
        executeServiceRequest(Runnable {
            val productList = ArrayList<QueryProductDetailsParams.Product>()
            productList.add(createProduct(PRODUCT_PERMANENT, BillingClient.SkuType.INAPP))
            val params = QueryProductDetailsParams.newBuilder().setProductList(productList).build()
            val startTime = System.currentTimeMillis()
            mBillingClient?.queryProductDetailsAsync(params) { billingResult, productDetailList ->
                BillUtils.d(
                    TAG,
                    "querySkuDetails() time: " + (System.currentTimeMillis() - startTime) + "ms"
                )
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    BillUtils.d(TAG, "queryInAppProductDetails() " + productDetailList.size)
                    this.productDetailList.addAll(productDetailList)
                } else {
                    BillUtils.e(
                        TAG,
                        "querySkuDetails() Error: " + billingResult.responseCode + " " + billingResult.debugMessage
                    )
                }
            }
        })
    }

    private fun createProduct(
        productId: String,
        productType: String
    ): QueryProductDetailsParams.Product {
        return QueryProductDetailsParams.Product.newBuilder().setProductId(productId)
            .setProductType(productType).build()
    }

    /**
     * Handle a result from the purchase flow and report an updated list to the UI.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // OK with a null list falls through to the last branch and is only logged.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // 成功
            processPurchases(purchases)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // 处理用户取消。
            BillUtils.d(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping")
        } else {
            BillUtils.d(
                TAG,
                "onPurchasesUpdated() got unknown resultCode: " + billingResult.responseCode + " " + billingResult.debugMessage
            )
        }
    }

    private fun processPurchases(purchases: List<Purchase>?) {
        val vPurchases = ArrayList<Purchase>()
        if (purchases != null) {
            BillUtils.d(TAG, "processPurchases() purchases.size=" + purchases.size)
            for (purchase in purchases) {
                val originalJson = purchase.originalJson
                val signature = purchase.signature
                // Purchases failing the check are dropped: they are neither counted for premium
                // nor acknowledged.
                if (verifyValidSignature(originalJson, signature)) {
                    vPurchases.add(purchase)
                }
            }
            BillUtils.d(TAG, "processPurchases() vPurchases.size=" + vPurchases.size)
            /* 每当应用内购买更新时进行回调 */
            onPurchasesUpdated(vPurchases)
            acknowledged(vPurchases)
        } else {
            BillUtils.e(TAG, "processPurchases() purchases==null")
        }
    }

    /*
    * 确认尚未确认的已购买项目，成功后通知 PurchaseCallback
    */
    private fun acknowledged(vPurchases: List<Purchase>) {
        for (purchase in vPurchases) {
            // Pending and already acknowledged purchases are skipped.
            if (!purchase.isAcknowledged && purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                        .build()
                mBillingClient?.acknowledgePurchase(
                    acknowledgePurchaseParams
                ) { billingResult: BillingResult ->
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        BillUtils.d(TAG, "acknowledged() OK")
                        // If PurchaseCallback is not null
                        if (mPurchaseCallback != null) {
                            // Runs only after a successful acknowledgment, never for purchases
                            // acknowledged earlier.
                            mPurchaseCallback!!.onPurchaseAcknowledged(purchase.purchaseToken)
                        }
                    } else {
                        BillUtils.d(
                            TAG,
                            "acknowledged() Error: " + billingResult.responseCode + " " + billingResult.debugMessage
                        )
                    }
                }
            }
        }
    }

    /**
     * Clean up the mBillingClient connection.
     */
    fun destroy() {
        BillUtils.d(TAG, "Destroying the manager.")
        // The client is ended and released only if it is ready; otherwise the reference is kept.
        if (mBillingClient != null && mBillingClient!!.isReady) {
            mBillingClient?.endConnection()
            mBillingClient = null
        }
    }

    /**
     * Verifies that the purchase was signed correctly for mBillingClient purchase.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature of the signed JSON string (signed, not encrypted)
     * @return 如果已验证签名，则为 true；否则为 false。
     */
    private fun verifyValidSignature(signedData: String, signature: String): Boolean {
        // Only IOException is caught here. Other exceptions from the check propagate to the
        // caller.
        val isValid: Boolean = try {
            SecurityUtils.verifyPurchase(encodedPublicKey, signedData, signature)
        } catch (e: IOException) {
            BillUtils.e(TAG, "Got an exception trying to validate a purchase: $e")
            false
        }
        BillUtils.d(TAG, "verifyValidSignature() isValid:$isValid")
        return isValid
    }


    /**
     * Checks if subscriptions are supported for current client
     *
     * @return true if subscriptions are supported.
     */
    private fun areSubscriptionsSupported(): Boolean {
        // The double-bang operator needs a live client. It is called only from the setup success
        // callback.
        val billingResult = mBillingClient!!.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            BillUtils.d(
                TAG,
                "areSubscriptionsSupported() got an error response: " + billingResult.responseCode
            )
        }
        return billingResult.responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Perform a given action when the mBillingClient is ready.
     * This is utility method that abstracts the flow of reconnecting to the mBillingClient if
     * the connection is lost.
     * This may launch the mBillingClient setup flow if the service is disconnected, or it may execute
     * immediately if we've already connected to the store.
     *
     * @param runnable The action to perform.
     */
    private fun executeServiceRequest(runnable: Runnable) {
        // When connected the action runs at once on the calling thread. Otherwise it waits for
        // setup and is dropped if setup fails.
        if (mIsServiceConnected) {
            runnable.run()
        } else {
            // If mBillingClient is not started or ready then
            // start the mBillingClient service connection
            // and then execute the Runnable
            startServiceConnection(runnable)
        }
    }

    /**
     * Product IDs must match the products configured in Play Console.
     */
    companion object {
        private const val TAG = "BillingManager"
        const val PRODUCT_MONTHLY = "premium_sub_monthly"   // 프리미엄 구독 월정액, 每月
        const val PRODUCT_6MONTH6LY = "premium_sub_monthly_6"  // 6개월 구독
        const val PRODUCT_YEARLY = "premium_sub_yearly"    // 년간 구독

        const val PRODUCT_PERMANENT = "premium_permanent"  // 永久订阅
    }
}
