package com.garlano.coreprovider.billing

import android.app.Activity
import android.widget.Toast
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResult
import com.garlano.coreprovider.billing.model.AppSkuPrice

/**
 * runOnUiThread lets this be called from any thread.
 */
internal fun Activity.showErrorToast(message: String) {
    runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
}

internal fun SkuDetailsResult.isServiceUnavailable() = billingResult.isServiceUnavailable()
internal fun ProductDetailsResult.isServiceUnavailable() = billingResult.isServiceUnavailable()
/**
 * Only SERVICE_UNAVAILABLE counts; every other failing code yields false.
 */
internal fun BillingResult.isServiceUnavailable() = responseCode == BillingResponseCode.SERVICE_UNAVAILABLE

/**
 * Price stays in micros, e.g. 1990000 for 1.99.
 */
internal fun SkuDetails.toAppSkuPrice() = AppSkuPrice(
    sku = sku,
    priceMicros = priceAmountMicros,
    currencyCode = priceCurrencyCode
)

/**
 * The caller passes the sku because the offer details do not carry the product id.
 */
internal fun ProductDetails.OneTimePurchaseOfferDetails.toAppSkuPrice(
    sku: String
) = AppSkuPrice(
    sku = sku,
    priceMicros = priceAmountMicros,
    currencyCode = priceCurrencyCode
)
