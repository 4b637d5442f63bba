/*
 * Robolectric tests drive BillingModule against a billing Store that the tests configure, with
 * purchases signed by the test's own RSA keys. waitFor polls a condition while idling the main
 * looper, so that posted callbacks and toasts can run. The tests cover the app staying free until
 * a verified purchase is owned, price caching, both purchase flows with acknowledgement, purchases
 * that unlock nothing, and price formatting.
 */
package com.garlano.coreprovider.billing

import android.os.Looper
import android.util.Base64
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.BillingClient.Store
import com.android.billingclient.api.Purchase
import com.garlano.coreprovider.billing.model.AppSkuPrice
import com.garlano.coreprovider.billing.utils.PriceFormatUtils.format
import com.garlano.ituner.MyApplication
import com.garlano.ituner.application.AppSettingsManager
import com.tordato.countryradios.billing.BillingUseCase
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Locale.US

/** The test's own key pairs: modules get keys[0].public; purchases are signed with keys[0] (or a wrong keys[1]). */
private val keys = List(2) { KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.genKeyPair() }
/**
 * The X.509 public key of keys[0] in Base64 without line breaks; purchases signed with keys[0]
 * verify against it.
 */
val testPublicKey: String = Base64.encodeToString(keys[0].public.encoded, Base64.NO_WRAP)

/**
 * The token embeds the sku and the state, so each purchase is distinct; for example, state = 4
 * gives "token-pro_upgrade-4". The JSON bytes are signed with SHA1withRSA by keys[key], so key = 1
 * yields a signature that testPublicKey rejects.
 */
fun signedPurchase(sku: String = "pro_upgrade", state: Int = 0, key: Int = 0): Purchase {
    val json = """{"productId":"$sku","purchaseToken":"token-$sku-$state","purchaseState":$state}"""
    val signature = Signature.getInstance("SHA1withRSA").run { initSign(keys[key].private); update(json.toByteArray()); sign() }
    return Purchase(json, Base64.encodeToString(signature, Base64.NO_WRAP))
}

/**
 * Returns at once if the condition already holds. Otherwise it sleeps 10 ms and idles the main
 * looper on each pass, and check throws IllegalStateException once the 5 s deadline passes.
 */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        check(System.currentTimeMillis() < end)
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class BillingModuleTest {
    private val app = MyApplication.getInstance()
    /**
     * A thread-safe list, so appends from any thread are visible to waitFor on the test thread.
     */
    private val heard = java.util.concurrent.CopyOnWriteArrayList<Pair<AppSkuPrice?, Boolean>>()
    private val listener = BillingModule.PurchaseListener { price, owned -> heard += price to owned }
    /**
     * 1990000 micros in EUR, which the format test shows as 1.99.
     */
    private val price = AppSkuPrice("pro_upgrade", 1990000, "EUR")
    private lateinit var module: BillingModule

    /**
     * Called again inside the flow loop, so each pass starts with only this product and no
     * purchases.
     */
    @Before fun setUp() {
        Store.reset()
        Store.addProduct("pro_upgrade", 1990000, "EUR")
    }

    /**
     * Restores the free flag that the first test clears.
     */
    @After fun tearDown() { AppSettingsManager.isFree = true }

    /**
     * Builds a new module on each call and replaces the field. Adding the same listener twice
     * still yields one entry in heard per event, and a single remove empties the list.
     */
    private fun connect(key: String = testPublicKey): Boolean? {
        var answer: Boolean? = null
        module = BillingModule.getComponent(app, listOf("pro_upgrade"), key)
        module.addPurchaseListener(listener)
        module.addPurchaseListener(listener)
        module.connect { answer = it }
        // The tests expect false both with no purchase and with an unusable key.
        waitFor { answer != null }
        return answer
    }

    /**
     * setup() drives the activity to resumed; the other branch stops at started, which the tests
     * use to check that no flow is launched.
     */
    private fun activity(resumed: Boolean = true) = Robolectric.buildActivity(FragmentActivity::class.java)
        .run { if (resumed) setup() else create().start() }.get()

    private fun buy(sku: String = "pro_upgrade", resumed: Boolean = true) = module.purchaseInApp(activity(resumed), sku)

    /**
     * Before connecting, the purchase trigger only shows a toast. A signed purchase is then owned,
     * but the module rejects it with a bad key. Only the application's own module built with the
     * right key clears isFree, and disconnecting marks it uninitialized again.
     */
    @Test fun unpaidUntilAVerifiedPurchaseIsOwned() {
        assertTrue(AppSettingsManager.isFree && !app.billingModule.isInitialized())
        BillingUseCase.triggerAppPurchase(app.billingModule, activity(), "pro_upgrade")
        waitFor { ShadowToast.getTextOfLatestToast() == "Billing not initialized" }
        assertEquals(false, connect())
        Store.addPurchase(signedPurchase())
        assertEquals(false, connect("not a key"))
        app.connectBilling(BillingModule.getComponent(app, listOf("pro_upgrade"), testPublicKey))
        waitFor { !AppSettingsManager.isFree }
        app.billingModule.disconnect()
        assertFalse(app.billingModule.isInitialized())
    }

    /**
     * Once fetched, the price is cached: it is still returned after the store's products are
     * cleared.
     */
    @Test fun priceCacheAndBothPurchaseFlows() {
        connect()
        runBlocking {
            assertEquals(price, module.getPriceData("pro_upgrade"))
            Store.products.clear()
            assertEquals(price, module.getPriceData("pro_upgrade"))
        }
        // With the feature supported the flow is launched without skuDetails, and without support
        // it is launched with them. In both cases the listener hears the price with false, and the
        // single purchase is acknowledged.
        for (supported in listOf(true, false)) {
            setUp()
            Store.featureSupported = supported
            Store.flowPurchase = signedPurchase()
            heard.clear()
            connect()
            buy()
            waitFor { heard.isNotEmpty() }
            assertEquals(listOf(price to false), heard)
            assertEquals(supported, Store.launchedFlows.single().skuDetails == null)
            assertTrue(Store.purchases.single().isAcknowledged)
        }
        // One remove is enough even though connect added the listener twice.
        module.removePurchaseListener(listener)
        assertTrue(module.purchaseListeners.isEmpty())
    }

    /**
     * A buy from an activity that is not resumed, and one for an unknown sku, launch no flow. A
     * pending purchase (state 4) and one signed with the wrong key each launch a flow but reach
     * neither the listener nor an acknowledgement.
     */
    @Test fun purchaseBranchesThatUnlockNothing() {
        connect()
        buy(resumed = false)
        buy("unknown")
        // A fixed pause, because waitFor cannot wait for something that never happens.
        Thread.sleep(300)
        assertTrue(Store.launchedFlows.isEmpty())
        Store.flowPurchase = signedPurchase(state = 4)
        buy()
        waitFor { Store.launchedFlows.size == 1 }
        Store.addProduct("other", 1, "EUR")
        Store.flowPurchase = signedPurchase("other", key = 1)
        buy("other")
        waitFor { Store.launchedFlows.size == 2 }
        assertTrue(heard.isEmpty() && Store.acknowledged.isEmpty())
        buy() // the pending purchase is owned
        waitFor { heard.isNotEmpty() }
        // The listener hears no price, only owned = true.
        assertEquals(listOf(null to true), heard)
        // With the service gone, the only result is a toast.
        Store.serviceAvailable = false
        buy()
        waitFor { ShadowToast.getTextOfLatestToast() == "Billing service unavailable" }
    }

    @Test fun signatureAndPriceRules() {
        // Formats 1990000 micros in the US locale: USD shows a symbol, an empty currency gives a
        // bare number, and "XFU" is prefixed as text; "ABC" throws.
        assertEquals(listOf("$1.99", "1.99", "XFU 1.99"), listOf("USD", "", "XFU").map { format(1990000, it, US) })
        assertThrows(IllegalArgumentException::class.java) { format(1, "ABC", US) }
    }
}
