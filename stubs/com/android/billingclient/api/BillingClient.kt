// Stand-in for the Google Play Billing Library (com.android.billingclient:billing and billing-ktx),
// which is not served: the members the app calls, doing a store's work in memory. The catalogue is
// empty and nothing is owned until a caller fills BillingClient.Store (test-only API), so the app
// stays unpaid. Listeners are called directly, on the caller's thread.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class BillingResult(val responseCode: Int, val debugMessage: String = "") {
    override fun toString() = "BillingResult(responseCode=$responseCode, debugMessage=$debugMessage)"
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String)
}

/** Reads the store's JSON as the library does: productId, purchaseToken, purchaseState (4 = pending), acknowledged. */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)
    val products: List<String> get() = listOf(json.getString("productId"))
    val purchaseToken: String get() = json.getString("purchaseToken")
    val purchaseState: Int get() = if (json.optInt("purchaseState") == 4) PurchaseState.PENDING else PurchaseState.PURCHASED
    /**
     * Unlike the library, where a Purchase only reflects its JSON, this turns true once
     * acknowledgePurchase records the token, so an existing object changes.
     */
    val isAcknowledged: Boolean get() = json.optBoolean("acknowledged") || purchaseToken in BillingClient.Store.acknowledged

    override fun toString() = "Purchase. Json: $originalJson"

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class ProductDetails(val productId: String, val productType: String, val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails?) {
    class OneTimePurchaseOfferDetails(val priceAmountMicros: Long, val priceCurrencyCode: String)
}

class SkuDetails(val sku: String, val type: String, val priceAmountMicros: Long, val priceCurrencyCode: String)

class ProductDetailsResult(val billingResult: BillingResult, val productDetailsList: List<ProductDetails>?)
class SkuDetailsResult(val billingResult: BillingResult, val skuDetailsList: List<SkuDetails>?)
class PurchasesResult(val billingResult: BillingResult, val purchasesList: List<Purchase>)

class QueryProductDetailsParams(val productList: List<Product>) {
    class Product(val productId: String, val productType: String) {
        class Builder {
            private var id = ""
            private var type = ""
            fun setProductId(productId: String) = apply { id = productId }
            fun setProductType(productType: String) = apply { type = productType }
            fun build() = Product(id, type)
        }
        companion object { @JvmStatic fun newBuilder() = Builder() }
    }
    class Builder {
        private var list = emptyList<Product>()
        fun setProductList(productList: List<Product>) = apply { list = productList }
        fun build() = QueryProductDetailsParams(list)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class QueryPurchasesParams(val productType: String) {
    class Builder {
        private var type = ""
        fun setProductType(productType: String) = apply { type = productType }
        fun build() = QueryPurchasesParams(type)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class SkuDetailsParams(val skusList: List<String>, val type: String) {
    class Builder {
        private var skus = emptyList<String>()
        private var type = ""
        fun setSkusList(skusList: List<String>) = apply { skus = skusList }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingFlowParams(val skuDetails: SkuDetails?, val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams(val productDetails: ProductDetails) {
        class Builder {
            private var details: ProductDetails? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { details = productDetails }
            fun build() = ProductDetailsParams(details!!)
        }
        companion object { @JvmStatic fun newBuilder() = Builder() }
    }
    class Builder {
        private var sku: SkuDetails? = null
        private var list = emptyList<ProductDetailsParams>()
        fun setSkuDetails(skuDetails: SkuDetails) = apply { sku = skuDetails }
        fun setProductDetailsParamsList(productDetailsParamsList: List<ProductDetailsParams>) = apply { list = productDetailsParamsList }
        fun build() = BillingFlowParams(sku, list)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class AcknowledgePurchaseParams(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = AcknowledgePurchaseParams(token)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class ConsumeParams(val purchaseToken: String) {
    class Builder {
        private var token = ""
        fun setPurchaseToken(purchaseToken: String) = apply { token = purchaseToken }
        fun build() = ConsumeParams(token)
    }
    companion object { @JvmStatic fun newBuilder() = Builder() }
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    @Volatile
    var isReady = false
        private set

    fun startConnection(stateListener: BillingClientStateListener) {
        isReady = Store.serviceAvailable
        stateListener.onBillingSetupFinished(status())
    }

    fun endConnection() {
        isReady = false
    }

    fun isFeatureSupported(feature: String) =
        BillingResult(if (Store.featureSupported) BillingResponseCode.OK else BillingResponseCode.FEATURE_NOT_SUPPORTED)

    /** Completes with the purchase a test set in [Store.flowPurchase]; without one the user cancels. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val sku = params.skuDetails?.sku ?: params.productDetailsParamsList.first().productDetails.productId
        val purchase = Store.flowPurchase
        Store.flowPurchase = null
        // The library's launchBillingFlow only reports whether the purchase screen opened and
        // delivers the outcome later to the listener. Here the outcome itself is returned, after
        // the listener has already been called.
        val code = when {
            !Store.products.containsKey(sku) -> BillingResponseCode.ITEM_UNAVAILABLE
            Store.purchases.any { sku in it.products } -> BillingResponseCode.ITEM_ALREADY_OWNED
            purchase == null -> BillingResponseCode.USER_CANCELED
            else -> BillingResponseCode.OK
        }
        if (purchase != null && code == BillingResponseCode.OK) Store.purchases += purchase
        val result = BillingResult(code)
        listener.onPurchasesUpdated(result, purchase?.takeIf { code == BillingResponseCode.OK }?.let { listOf(it) })
        Store.launchedFlows += params
        return result
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        // The token is recorded even when status() is not OK; the library does not acknowledge
        // while disconnected.
        Store.acknowledged += params.purchaseToken
        listener.onAcknowledgePurchaseResponse(status())
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        // The purchase is removed whatever status() returns, unlike the library, which consumes
        // nothing while disconnected.
        Store.purchases.removeAll { it.purchaseToken == params.purchaseToken }
        listener.onConsumeResponse(status(), params.purchaseToken)
    }

    internal fun status() = BillingResult(
        when {
            !Store.serviceAvailable -> BillingResponseCode.SERVICE_UNAVAILABLE
            !isReady -> BillingResponseCode.SERVICE_DISCONNECTED
            else -> BillingResponseCode.OK
        }
    )

    class Builder(context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        // Ignored here. The library's build() throws IllegalArgumentException unless pending
        // purchases are enabled. It throws the same when no listener was set, where this build()
        // throws NullPointerException.
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener!!)
    }

    /** The store's side, filled by tests: catalogue (id to price micros and currency), owned purchases, switches. */
    object Store {
        @Volatile var serviceAvailable = true
        @Volatile var featureSupported = true
        @Volatile var flowPurchase: Purchase? = null
        val products = ConcurrentHashMap<String, Pair<Long, String>>()
        val purchases = CopyOnWriteArrayList<Purchase>()
        val acknowledged: MutableSet<String> = ConcurrentHashMap.newKeySet()
        val launchedFlows = CopyOnWriteArrayList<BillingFlowParams>()

        fun addProduct(productId: String, priceMicros: Long, currencyCode: String) {
            products[productId] = priceMicros to currencyCode
        }

        fun addPurchase(purchase: Purchase) {
            purchases += purchase
        }

        fun reset() {
            serviceAvailable = true
            featureSupported = true
            flowPurchase = null
            products.clear()
            purchases.clear()
            acknowledged.clear()
            launchedFlows.clear()
        }
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val FEATURE_NOT_SUPPORTED = -2
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_ALREADY_OWNED = 7
    }

    object FeatureType { const val PRODUCT_DETAILS = "fff" }
    object ProductType { const val INAPP = "inapp" }
    object SkuType { const val INAPP = "inapp" }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder(context)
    }
}

suspend fun BillingClient.queryProductDetails(params: QueryProductDetailsParams): ProductDetailsResult {
    val result = status()
    return ProductDetailsResult(result, params.productList.mapNotNull { p ->
        BillingClient.Store.products[p.productId]?.let {
            ProductDetails(p.productId, p.productType, ProductDetails.OneTimePurchaseOfferDetails(it.first, it.second))
        }
    }.takeIf { result.responseCode == BillingClient.BillingResponseCode.OK })
}

suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult {
    val result = status()
    return SkuDetailsResult(result, params.skusList.mapNotNull { sku ->
        BillingClient.Store.products[sku]?.let { SkuDetails(sku, params.type, it.first, it.second) }
    }.takeIf { result.responseCode == BillingClient.BillingResponseCode.OK })
}

suspend fun BillingClient.queryPurchasesAsync(params: QueryPurchasesParams): PurchasesResult {
    val result = status()
    // The product type in params is ignored, so every owned purchase is returned; the library
    // filters by the type asked for.
    return PurchasesResult(result, if (result.responseCode == BillingClient.BillingResponseCode.OK) BillingClient.Store.purchases.toList() else emptyList())
}
