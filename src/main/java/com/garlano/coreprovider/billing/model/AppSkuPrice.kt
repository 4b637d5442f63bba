package com.garlano.coreprovider.billing.model

/**
 * A store price: [priceMicros] is in millionths of the currency unit, e.g. 1990000 for 1.99.
 */
data class AppSkuPrice(val sku: String, val priceMicros: Long, val currencyCode: String)
