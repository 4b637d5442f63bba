/*
 * Shows a premium-upgrade dialog that displays a price loaded by a view model and starts the
 * purchase flow. onCreateView stores the binding, and onViewCreated wires the buttons and observes
 * priceData. Its Loading, Failed and Success states switch between the progress bar, the error
 * text and the buy card. Tapping the buy card dismisses the dialog and triggers purchase of
 * "pro_upgrade" through the application's billing module.
 */
package com.tordato.countryradios.screens.buypremium

import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.viewModels
import com.garlano.android.showToastOnMainThread
import com.garlano.coreprovider.ads.notgdpr.PrivacyPolicy
import com.garlano.coreprovider.billing.BillingModule
import com.garlano.coreprovider.billing.model.AppSkuPrice
import com.garlano.coreprovider.billing.utils.PriceFormatUtils
import com.tordato.countryradios.CountryRadiosApplication
import com.tordato.countryradios.R
import com.tordato.countryradios.base.viewmodel.AppAsyncRequest
import com.tordato.countryradios.billing.BillingUseCase
import com.tordato.countryradios.databinding.CrFragmentBuyPremiumBinding
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class BuyPremiumFragment : DialogFragment() {

    // Billing module
    private val billingModule: BillingModule by lazy {
        // Resolved on first use, which happens when the view-model factory runs or when buyApp is
        // called.
        CountryRadiosApplication.getInstance().billingModule
    }

    // View Model
    val viewModel: BuyPremiumViewModel by viewModels {
        // Created on first access and scoped to this fragment; the factory receives the
        // application's billing module.
        BuyPremiumViewModel.Factory(billingModule)
    }
    
    // Binding
    private var binding: CrFragmentBuyPremiumBinding? = null

    // DialogFragment overrides

    override fun getTheme(): Int {
        return R.style.BuyPremiumDialogStyle
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return CrFragmentBuyPremiumBinding.inflate(inflater, container, false).apply {
            binding = this
        }.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
       // Observing with viewLifecycleOwner stops updates once the dialog's view is destroyed.
       binding?.let { binding ->
           initActions(binding)

           // Observe price data
           viewModel.priceData.observe(viewLifecycleOwner) { result ->
               processResult(result)
           }
       }
    }

    fun initActions(binding: CrFragmentBuyPremiumBinding) {
        // The flag flips from true to false only once, so repeated taps on close or buy dismiss
        // the dialog at most one time.
        val atomicState = AtomicBoolean(true)
        // Dismisses the dialog only once
        val closeFunction = {
            if (atomicState.compareAndSet(true, false)) {
                dismissAllowingStateLoss()
            }
        }
        binding.btnClose.setOnClickListener {
            closeFunction.invoke()
        }

        binding.cvBuyApp.setOnClickListener {
            closeFunction.invoke()
            // buyApp is not guarded by the flag, so each tap on the buy card still triggers a
            // purchase call.
            buyApp()
        }

        // The underline flag is OR-ed in, so the view's existing paint flags are kept.
        binding.btnPrivacyPolicy.also { view ->
            view.paintFlags = view.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }.setOnClickListener {
            PrivacyPolicy.showScreen(requireActivity())
        }

        binding.btnTermsConditions.also { view ->
            view.paintFlags = view.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }.setOnClickListener {
            PrivacyPolicy.showTermsOfServiceScreen(requireActivity())
        }
    }

    fun buyApp() {
        BillingUseCase.triggerAppPurchase(
            billingModule,
            requireActivity(),
            "pro_upgrade"
        )
    }

    fun processResult(result: AppAsyncRequest) {
        val binding = binding ?: return
        // Loading is a single value compared with ==, while Failed and Success are checked by
        // type; any other state leaves the views unchanged.
        if (result == AppAsyncRequest.Loading) {
            binding.pbLoading.visibility = View.VISIBLE
            binding.tvErrorMessage.visibility = View.GONE
            // INVISIBLE keeps the card's layout space while hidden, whereas the error text uses
            // GONE and collapses.
            binding.cvBuyApp.visibility = View.INVISIBLE
            binding.flBuyAppBackground.visibility = View.INVISIBLE
        } else if (result is AppAsyncRequest.Failed) {
            binding.pbLoading.visibility = View.INVISIBLE
            binding.tvErrorMessage.visibility = View.VISIBLE
            binding.cvBuyApp.visibility = View.INVISIBLE
            binding.flBuyAppBackground.visibility = View.INVISIBLE

            showToastOnMainThread("Error showing price data")
        } else if (result is AppAsyncRequest.Success) {
            val locale = Locale.getDefault()

            // The cast throws ClassCastException if data is not an AppSkuPrice; after it succeeds,
            // the smart cast lets the next line pass result.data directly.
            val formattedPrice = PriceFormatUtils.format(result.data as AppSkuPrice, locale)
            val formattedPriceWithoutDiscount = calculateNonDiscountedPrice(result.data, locale)

            binding.pbLoading.visibility = View.INVISIBLE
            binding.tvErrorMessage.visibility = View.GONE
            binding.tvFormattedPrice.text = formattedPrice
            binding.tvFormattedPriceWithoutDiscount.text = formattedPriceWithoutDiscount
            binding.cvBuyApp.visibility = View.VISIBLE
            binding.flBuyAppBackground.visibility = View.VISIBLE
        }
    }

    /**
     * Roughly 2.5 times the real price, truncated to whole units with .79 added. For example,
     * 1,990,000 micros gives 49,750, then 4,975,000, which truncates to 4 whole units. That
     * becomes 4,000,000 plus 790,000, so 4.79. Any price below 0.40 gives 0.79.
     */
    fun calculateNonDiscountedPrice(data: AppSkuPrice, locale: Locale): String {
        return (
            (((data.priceMicros / 40 * 100) / 1000000L) * 1000000L + 790000) // .79 ending
            ).let { priceMicros ->
            PriceFormatUtils.format(priceMicros, data.currencyCode, locale)
        }
    }
}
