/*
 * Starts an in-app purchase through the billing module, or opens the premium offer as a dialog
 * fragment.
 */
package com.tordato.countryradios.billing

import androidx.fragment.app.FragmentActivity
import com.garlano.coreprovider.billing.BillingModule
import com.garlano.ituner.utils.Utils
import com.tordato.countryradios.screens.buypremium.BuyPremiumFragment

internal object BillingUseCase {

    fun triggerAppPurchase(
        billingModule: BillingModule,
        activity: FragmentActivity,
        productId: String
    ) {
        // A purchase is attempted only after the billing module reports it is initialised;
        // otherwise the user just sees a toast.
        if (billingModule.isInitialized()) {
            billingModule.purchaseInApp(activity, productId)
        } else {
            Utils.showToast(activity, "Billing not initialized")
        }
    }

    fun showPrePurchaseScreen(activity: FragmentActivity) {
        val fragment = BuyPremiumFragment()
        fragment.show(activity.supportFragmentManager, null)
    }
}
