/*
 * Defines the billing contract that the app uses, and holds the purchase listener registry shared
 * by implementations. Callers connect with an InitListener, which learns whether an unlock product
 * is owned, and add PurchaseListeners to hear about later purchases.
 */
package com.garlano.coreprovider.billing

import android.app.Application
import androidx.fragment.app.FragmentActivity
import com.garlano.coreprovider.billing.model.AppSkuPrice

abstract class BillingModule {

    private val listeners = mutableListOf<PurchaseListener>()
    val purchaseListeners: List<PurchaseListener> get() = listeners

    /**
     * A listener that is already present is not added again, so each listener is called once per
     * event.
     */
    fun addPurchaseListener(listener: PurchaseListener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    fun removePurchaseListener(listener: PurchaseListener) {
        listeners.remove(listener)
    }

    abstract fun connect(listener: InitListener)
    abstract fun disconnect()
    abstract fun isInitialized(): Boolean
    abstract suspend fun getPriceData(sku: String): AppSkuPrice?
    abstract fun purchaseInApp(
        activity: FragmentActivity,
        sku: String,
    )

    companion object {
        @JvmStatic
        fun getComponent(
            application: Application,
            skusForAppUnlock: List<String>,
            base64PublicKey: String
        ): BillingModule {
            // The only factory shown here, and it always returns BillingModuleImpl.
            return BillingModuleImpl(application, skusForAppUnlock, base64PublicKey)
        }
    }

    fun interface PurchaseListener {
        fun onAppPurchased(
            appSkuPrice: AppSkuPrice?, alreadyOwned: Boolean
        )
    }

    fun interface InitListener {
        fun onInit(appWasPurchased: Boolean)
    }
}
