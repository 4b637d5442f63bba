/*
 * Implements BillingModule on top of the Play Billing client. connect builds a fresh client and
 * coroutine scope. When setup succeeds, owned in-app purchases are queried, checked by signature
 * and reduced to one flag for the InitListener. purchaseInApp chooses the product-details or the
 * legacy SKU-details flow by feature support, caches the price it sees and launches the billing
 * UI. Results come back through onPurchaseFinished, which acknowledges verified new purchases and
 * notifies PurchaseListeners with the cached price.
 */
package com.garlano.coreprovider.billing

import android.app.Activity
import android.app.Application
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResult
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import com.android.billingclient.api.querySkuDetails
import com.garlano.coreprovider.billing.model.AppSkuPrice
import com.garlano.coreprovider.billing.security.Security
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The toast is posted to the UI thread because callers run this from Dispatchers.Default
 * coroutines.
 */
internal fun Activity.showErrorToast(message: String) {
    runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
}

internal fun SkuDetailsResult.isServiceUnavailable() = billingResult.isServiceUnavailable()
internal fun ProductDetailsResult.isServiceUnavailable() = billingResult.isServiceUnavailable()
/**
 * Only SERVICE_UNAVAILABLE gives true; every other code, including other errors, gives false.
 */
internal fun BillingResult.isServiceUnavailable() = responseCode == BillingResponseCode.SERVICE_UNAVAILABLE

/**
 * priceAmountMicros is the price in millionths of a currency unit, so 1_990_000 means 1.99.
 */
internal fun SkuDetails.toAppSkuPrice() = AppSkuPrice(
    sku = sku,
    priceMicros = priceAmountMicros,
    currencyCode = priceCurrencyCode
)

/**
 * The product id is passed in because the offer details object does not carry it.
 */
internal fun ProductDetails.OneTimePurchaseOfferDetails.toAppSkuPrice(
    sku: String
) = AppSkuPrice(
    sku = sku,
    priceMicros = priceAmountMicros,
    currencyCode = priceCurrencyCode
)

/**
 * These top-level overloads take the result as an argument, and the class calls them in that form
 * from the price and purchase paths.
 */
@JvmName("isProductDetailsServiceUnavailable") private fun isServiceUnavailable(productDetailsResult: ProductDetailsResult): Boolean {
    return productDetailsResult.billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
}

@JvmName("isSkuDetailsServiceUnavailable") private fun isServiceUnavailable(skuDetailsResult: SkuDetailsResult): Boolean {
    return skuDetailsResult.billingResult.responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
}

/**
 * base64PublicKey serves as the key for signature checks, and a blank key stops connect from doing
 * anything.
 */
internal class BillingModuleImpl(
        private val context: Application,
        skusForAppUnlock: List<String>,
        private val base64PublicKey: String,
) : BillingModule() {

    companion object

    /**
     * Held as a set for the membership test in queryPurchasedItems, and repeated ids collapse into
     * one entry.
     */
    private val skusForAppUnlock = skusForAppUnlock.toSet()

    /**
     * Stays null until the first connect and is replaced on every connect. Later members
     * dereference it with !!, so connect must have run before them.
     */
    private var billingClient: BillingClient? = null
    /**
     * Owns the coroutines for price lookups, purchase flows and the post-setup inventory query.
     * Cancelling it stops all of them, while verifyPendingTransactions runs outside it.
     */
    private var connectionScope: CoroutineScope? = null
    /**
     * Price cache keyed by product id. getPriceData and both purchase flows fill it, and
     * handlePurchase reads it to attach a price to a completed purchase.
     */
    private var skuPrices = ConcurrentHashMap<String, AppSkuPrice>()

    /**
     * Set by connect, and called at the end of each successful inventory query.
     */
    private var initListener: InitListener? = null

    override fun isInitialized(): Boolean {
        // False before connect, while setup is still pending, and after a failed setup or a
        // disconnect.
        return billingClient?.isReady == true
    }


    override fun connect(listener: InitListener) {
        // With a blank key nothing is created and the listener is never called.
        if (base64PublicKey.isBlank()) return

        // Coroutines of any earlier connection are cancelled before the new scope takes their
        // place.
        with(connectionScope) {
            this?.cancel("Creating new billing connection")
            connectionScope = CoroutineScope(SupervisorJob())
        }

        // Pending purchases are enabled, so PENDING purchases reach handlePurchase, which only
        // logs them.
        billingClient = BillingClient
                .newBuilder(context)
                .enablePendingPurchases()
                .setListener(onPurchaseFinished)
                .build()

        Timber.d("Initializing billing client...")
        // Stored before startConnection so that the inventory query started by the setup callback
        // has a listener to report to.
        initListener = listener
        billingClient!!.startConnection(onBillingInitialized)
    }

    override fun disconnect() {
        if (billingClient != null) {
            Timber.d("Ending connection...")
            billingClient!!.endConnection()
        }
        // Clearing the scope turns every later connectionScope?.launch or async into a no-op until
        // connect runs again.
        connectionScope?.cancel("Billing was disconnected manually")
        connectionScope = null
    }

    override fun purchaseInApp(activity: FragmentActivity, sku: String) {
        if (billingClient == null) {
            activity.showErrorToast("Billing client not initialized")
            return
        }

        Timber.d("Launching billing flow... for activity => ${activity.componentName}")
        // The feature check picks the path. FEATURE_NOT_SUPPORTED uses SkuDetails, OK uses
        // ProductDetails, and any other code only logs, so no flow starts.
        val result = billingClient!!.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
        when (result.responseCode) {
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                Timber.d("Using deprecated billing API")
                deprecatedPurchaseInApp(activity, sku)
            }

            BillingClient.BillingResponseCode.OK -> {
                Timber.d("Using new billing API")
                versionFivePurchaseInApp(activity, sku)
            }

            else -> {
                Timber.d("Unable to launch purchase: ${result.debugMessage}")
            }
        }
    }

    /**
     * Returns a cached price at once. Otherwise it queries one INAPP product on
     * Dispatchers.Default inside connectionScope and awaits the result. It yields null when the
     * scope is null, the service is unavailable, the product is not found or the product has no
     * one-time offer. Only non-null prices are cached, so a failed lookup is tried again on the
     * next call.
     */
    override suspend fun getPriceData(sku: String): AppSkuPrice? {
        // check if sku price was already in cache
        if (skuPrices.containsKey(sku)) {
            return skuPrices[sku]
        }

        // if not fetch from query task
        val productList = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()

        val queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(listOf(productList))
                .build()

        // If connectionScope is cancelled while this awaits, await throws CancellationException to
        // the caller.
        return connectionScope?.async(Dispatchers.Default) {
            val productDetailsResult = billingClient!!.queryProductDetails(queryParams)
            if (isServiceUnavailable(productDetailsResult)) return@async null

            val productDetails = productDetailsResult.productDetailsList?.firstOrNull()
            if (productDetails == null) {
                Timber.e("SKU $sku doesn't exist, ignoring purchase")
                return@async null
            }

            return@async productDetails.oneTimePurchaseOfferDetails?.toAppSkuPrice(sku)
        }?.await()?.also {
            skuPrices[sku] = it
        }
    }

    @Suppress("deprecation")
    fun verifyPendingTransactions(activity: FragmentActivity) {
        if (billingClient == null) {
            activity.showErrorToast("Billing client not initialized")
            return
        }

        // Runs in [GlobalScope], independent of the billing connection scope
        GlobalScope.launch {
            queryPurchasedItems()
        }
    }

    /**
     * Warning: [BillingClient.queryPurchasesAsync] may be a heavy call
     */
    internal suspend fun queryPurchasedItems() {
        // Elapsed nanoseconds are divided by 1e6 to log milliseconds, so 25_000_000 ns is logged
        // as 25.0 ms.
        val initStart = System.nanoTime()
        val queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        val purchasesResult = billingClient!!.queryPurchasesAsync(queryPurchasesParams)
        val initEnd = System.nanoTime()
        val initElapsedTime = (initEnd - initStart) / 1e6
        Timber.i("Init querying purchases elapsed time: $initElapsedTime ms")

        // A non-OK result returns before onInit, so the InitListener hears nothing from this
        // query.
        if (purchasesResult.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Timber.w(
                    "Billing client was null or result code (${purchasesResult.billingResult.responseCode}) was bad - quitting"
            )
            return
        }
        Timber.d("Query inventory SUCCESS")

        // Only PURCHASED entries with a valid signature count. Pending purchases and purchases
        // with a bad signature are dropped, while already acknowledged purchases still count.
        val purchases = purchasesResult.purchasesList
                .filter {
                    it.purchaseState == Purchase.PurchaseState.PURCHASED && verifyPurchaseLocally(it)
                }

        val skus = purchases.flatMap {
            it.products
        }
        // One purchase can hold several products, so they are flattened first. For example,
        // products [a, b] with unlock set {b} give true.
        val appUnlockSkusBought = skus.any { skuPurchased ->
            skusForAppUnlock.contains(skuPurchased)
        }
        initListener!!.onInit(appUnlockSkusBought)
    }

    /**
     * Legacy path, used when the client reports that product details are not supported.
     */
    private fun deprecatedPurchaseInApp(activity: FragmentActivity, sku: String) {
        val skuDetailsParams = SkuDetailsParams.newBuilder()
                .setSkusList(listOf(sku))
                .setType(BillingClient.SkuType.INAPP)
                .build()

        // Runs on Dispatchers.Default, which is why the error toast goes through showErrorToast's
        // UI-thread hop.
        connectionScope?.launch(Dispatchers.Default) {
            val skuDetailsResult = billingClient!!.querySkuDetails(skuDetailsParams)
            if (isServiceUnavailable(skuDetailsResult)) {
                activity.showErrorToast("Billing service unavailable")
                return@launch
            }

            val skuDetails = skuDetailsResult.skuDetailsList?.firstOrNull()
            if (skuDetails == null) {
                Timber.e("SKU $sku doesn't exist, ignoring purchase")
                return@launch
            }

            // The flow launches, and the price is cached, only if the activity is still RESUMED
            // when the query returns. Otherwise the request ends silently.
            if (activity.lifecycle.currentState == Lifecycle.State.RESUMED) {
                // Caching the price before launch lets handlePurchase attach it once the purchase
                // completes.
                skuPrices[sku] = skuDetails.toAppSkuPrice()
                val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
                billingClient!!.launchBillingFlow(activity, flowParams)
            }
        }
    }

    /**
     * Same steps as the legacy path, but built on ProductDetails.
     */
    private fun versionFivePurchaseInApp(activity: FragmentActivity, sku: String) {
        val skuList = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()

        val queryParams = QueryProductDetailsParams.newBuilder()
                .setProductList(listOf(skuList))
                .build()

        connectionScope?.launch(Dispatchers.Default) {
            val productDetailsResult = billingClient!!.queryProductDetails(queryParams)
            if (isServiceUnavailable(productDetailsResult)) {
                activity.showErrorToast("Billing service unavailable")
                return@launch
            }

            val productDetails = productDetailsResult.productDetailsList?.firstOrNull()
            if (productDetails == null) {
                Timber.e("SKU $sku doesn't exist, ignoring purchase")
                return@launch
            }

            if (activity.lifecycle.currentState == Lifecycle.State.RESUMED) {
                // The price is cached only when a one-time offer exists, but the flow is launched
                // either way.
                productDetails.oneTimePurchaseOfferDetails?.let {
                    skuPrices[sku] = it.toAppSkuPrice(sku)
                }

                val productParams =
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()

                val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams)).build()
                billingClient!!.launchBillingFlow(activity, flowParams)
            }
        }
    }

    // --- listener methods
    private val onBillingInitialized = object : BillingClientStateListener {
        // On OK the inventory query runs inside connectionScope. On any other code the failure is
        // only logged and the InitListener is not called.
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> {
                    Timber.d("Billing setup SUCCESS. Querying inventory...")
                    connectionScope?.launch(Dispatchers.Default) {
                        queryPurchasedItems()
                    }
                }
                else -> {
                    Timber.e("Billing setup FAILED (responseCode=${billingResult.responseCode}): ${billingResult.debugMessage}")
                }
            }
        }

        // Only logged; nothing here reconnects, and isInitialized reports the client's own ready
        // state.
        override fun onBillingServiceDisconnected() {
            Timber.w("Billing service DISCONNECTED.")
        }
    }

    /**
     * Listener called when purchase flows finish.
     * A 0 resultCode is an indicator that the purchase went through; the reported purchases are then handled.
     */
    private val onPurchaseFinished = PurchasesUpdatedListener { billingResult, purchases ->
        when (billingResult.responseCode) {

            // Cancellations and these errors are only logged, and PurchaseListeners are not
            // called.
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                Timber.i("onPurchasesUpdated() - user cancelled the purchase flow, ignoring event")
            }

            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                Timber.e("onPurchasesUpdated() - error with selected payment method")
            }

            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> {
                Timber.e("onPurchasesUpdated() - item is not available for purchase")
            }

            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Timber.w("onPurchasesUpdated() - item already owned")
                // Reported with no price and alreadyOwned set to true, so listeners can unlock
                // without a new transaction.
                notifyAppPurchased(null, true)
            }

            BillingClient.BillingResponseCode.OK -> {
                // A null purchases list with OK does nothing.
                purchases?.forEach { purchase ->
                    handlePurchase(purchase)
                }
            }

            else -> {
                Timber.w("onPurchasesUpdated() got unknown resultCode: ${billingResult.responseCode}")
            }
        }//endif responseCode

        Timber.d("onPurchasesUpdated() finished executing")
    }

    private fun handlePurchase(purchase: Purchase) {
        val purchaseState = purchase.purchaseState

        when (purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                // Acknowledged purchases are skipped, so a purchase that is delivered again after
                // acknowledgement does not notify a second time.
                if (!purchase.isAcknowledged && verifyPurchaseLocally(purchase)) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()

                    // Acknowledge purchase and grant user the entitlement associated with product
                    billingClient!!.acknowledgePurchase(acknowledgePurchaseParams) {
                        // No-op
                    }

                    // Listeners are notified right after the acknowledgement is requested, without
                    // waiting for its result. The price is looked up by the first product id and
                    // is null if nothing cached it.
                    notifyAppPurchased(skuPrices[purchase.products.firstOrNull()!!], false)
                }
            }
            // Pending purchases are only logged, and they are neither acknowledged nor reported.
            Purchase.PurchaseState.PENDING -> {
                Timber.i("PENDING purchase with sku=${purchase.products.joinToString()}")
            }

            else -> {
                // NO-OP (Purchase.PurchaseState.UNSPECIFIED)
            }
        }
    }

    /**
     * See [Security.verifyPurchase]
     *
     * @param purchase Purchase
     * @return true if signature matches
     */
    private fun verifyPurchaseLocally(purchase: Purchase): Boolean {
        try {
            Timber.d("Verifying purchase...")
            // Security checks the raw purchase JSON and its signature against the public key. A
            // thrown IOException counts as a failure, while other exception types propagate to the
            // caller.
            if (Security.verifyPurchase(base64PublicKey, purchase.originalJson, purchase.signature)) {
                Timber.d("Got a verified purchase: $purchase")
                return true
            }
        } catch (e: IOException) {
            Timber.e("Got an exception trying to validate a purchase: $e")
        }

        Timber.i("Got a purchase: $purchase but signature is bad. Skipping...")
        return false
    }

    private fun notifyAppPurchased(appSkuPrice: AppSkuPrice?, alreadyOwnedInventory: Boolean) {
        // Listeners run in the order they were added, on the thread that delivered the update.
        purchaseListeners.forEach {
            it.onAppPurchased(appSkuPrice, alreadyOwnedInventory)
        }
    }

    // --- dev-only functions

    private suspend fun removeTestPurchases() {
        // Consumes every PURCHASED in-app item so it can be bought again, then reports "not
        // purchased" to the InitListener.
        val queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        val purchasesResult = billingClient!!.queryPurchasesAsync(queryPurchasesParams)

        if (purchasesResult.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Timber.w(
                    "Billing client was null or result code (${purchasesResult.billingResult.responseCode}) was bad - quitting"
            )
            return
        }
        Timber.d("Query inventory SUCCESS")

        purchasesResult.purchasesList
                .filter {
                    it.purchaseState == Purchase.PurchaseState.PURCHASED
                }
                .forEach { purchase ->
                    removePurchase(purchase)
                }

        // Reports false without waiting for the consumptions, which consumeAsync only starts.
        initListener!!.onInit(false)
    }

    private fun removePurchase(purchase: Purchase) {
        val consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

        // Each consumption result is only logged, and a failed consumption is not retried.
        billingClient!!.consumeAsync(consumeParams) { billingResult, _ ->
            Timber.d("Consumed old in-app => $billingResult")
        }
    }
}
