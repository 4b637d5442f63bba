/*
 * Turns a price given in micros into a localized string. When a currency code is present the
 * result carries that currency, and otherwise it is a plain number with two decimals.
 */
package com.garlano.coreprovider.billing.utils

import com.garlano.coreprovider.billing.model.AppSkuPrice
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

object PriceFormatUtils {
    fun format(
        priceInMicros: Long, currencyCode: String, locale: Locale
    ): String {
        // Scale 6 turns 1_990_000 into 1.990000, which the two-digit formatter prints as 1.99.
        val bigDecimalPrice = BigDecimal.valueOf(priceInMicros, /* scale */ 6)
        val formatter = if (currencyCode.isBlank()) {
            NumberFormat.getNumberInstance(locale).apply {
                minimumFractionDigits = 2
                maximumFractionDigits = 2
            }
        } else {
            // Currency.getInstance throws for an unknown code outside runCatching, so the
            // exception reaches the caller.
            NumberFormat.getCurrencyInstance(locale).apply { currency = Currency.getInstance(currencyCode) }
        }
        val currency = formatter.currency

        runCatching { // If the currency is unknown, use its symbol
            if (currency != null && currency.numericCode == 0) {
                // If the formatter is not a DecimalFormat, the cast fails inside runCatching and
                // the default pattern is kept.
                formatter as DecimalFormat
                formatter.positivePrefix = "${currency.symbol} "
                formatter.positiveSuffix = ""

                formatter.negativePrefix = "${currency.symbol} -"
                formatter.negativeSuffix = ""
            }
        }

        return formatter.format(bigDecimalPrice)
    }

    /**
     * Formats the price of an [AppSkuPrice] instance for the given locale.
     */
    fun format(
        price: AppSkuPrice, locale: Locale
    ): String = format(price.priceMicros, price.currencyCode, locale)
}
