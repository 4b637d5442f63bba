/*
 * Opens the premium dialog from MainActivity through BillingUseCase.showPrePurchaseScreen and
 * checks three paths. The first is a price that fails because billing was never connected. The
 * second is a price taken from BillingClient.Store, with a purchase that ends the free state. The
 * third is the privacy and terms buttons, which each open a WebView dialog. tearDown puts isFree
 * back because the purchase test turns it off.
 */
package com.tordato.countryradios.screens.buypremium

import android.app.AlertDialog
import android.graphics.Color
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.android.billingclient.api.BillingClient.Store
import com.garlano.coreprovider.billing.*
import com.garlano.ituner.application.AppSettingsManager
import com.tordato.countryradios.R
import com.tordato.countryradios.billing.BillingUseCase
import com.tordato.countryradios.screens.ScreensTestBase
import com.tordato.countryradios.screens.main.MainActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class BuyPremiumFragmentTest : ScreensTestBase() {
    private lateinit var activity: MainActivity

    @After fun tearDown() { AppSettingsManager.isFree = true }

    private fun show(): View {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        BillingUseCase.showPrePurchaseScreen(activity)
        // Runs the pending transaction now so that the fragment and its view exist before single()
        // requires exactly one of them.
        activity.supportFragmentManager.executePendingTransactions()
        return dialogs().single().requireView()
    }

    private fun dialogs() = activity.supportFragmentManager.fragments.filterIsInstance<BuyPremiumFragment>()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test fun withoutBillingThePriceFailsAndCloseDismisses() {
        val view = show()
        assertTrue(view.shown(R.id.pb_loading) && !view.shown(R.id.cv_buy_app))
        // No billing module is connected in this test, so the price load fails; both the error
        // text and the toast must appear.
        waitFor { view.shown(R.id.tv_error_message) && ShadowToast.getTextOfLatestToast() == "Error showing price data" }
        assertFalse(view.shown(R.id.cv_buy_app) || view.shown(R.id.pb_loading))
        view.findViewById<View>(R.id.btn_close).performClick()
        waitFor { dialogs().isEmpty() }
    }

    @Test fun storePriceIsShownAndTheBuyCardPurchases() {
        Store.reset()
        // Prices are in micros: 3,990,000 is shown as $3.99.
        Store.addProduct("pro_upgrade", 3990000, "USD")
        app.connectBilling(BillingModule.getComponent(app, listOf("pro_upgrade"), testPublicKey))
        waitFor { app.billingModule.isInitialized() }
        val view = show()
        waitFor { view.shown(R.id.cv_buy_app) }
        assertEquals(listOf("$3.99", "$9.79"), listOf(view.text(R.id.tv_formatted_price), view.text(R.id.tv_formatted_price_without_discount)))
        assertTrue(AppSettingsManager.isFree)
        // The next launchBillingFlow completes with this purchase; without it the Store answers
        // that the user cancelled and the app stays free.
        Store.flowPurchase = signedPurchase()
        view.findViewById<View>(R.id.cv_buy_app).performClick()
        waitFor { !AppSettingsManager.isFree && dialogs().isEmpty() }
    }

    @Test fun privacyAndTermsOpenAWebDialog() {
        val view = show()
        for ((id, page) in listOf(R.id.btn_privacy_policy to "privacy-policy/", R.id.btn_terms_conditions to "terms/")) {
            view.findViewById<View>(id).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            val webView = dialog.findViewById<WebView>(R.id.webview)
            val progress = dialog.findViewById<View>(R.id.progress_bar)
            assertEquals("https://www.vendor.example/mobile/$page", shadowOf(webView).lastLoadedUrl)
            assertEquals(View.VISIBLE, progress.visibility)
            // Robolectric's WebView loads nothing, so the client's onPageFinished is called by
            // hand to check that it hides the progress bar.
            shadowOf(webView).webViewClient.onPageFinished(webView, "")
            assertEquals(View.GONE, progress.visibility)
            assertEquals(Color.WHITE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).currentTextColor)
            // Dismissed so the next button is checked on its own dialog.
            dialog.dismiss()
        }
    }
}
