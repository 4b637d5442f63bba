/*
 * Finds each view of the buy-premium layout once, in the constructor, under a FrameLayout root.
 * The properties then keep those references for the life of the binding.
 */
package com.tordato.countryradios.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import com.tordato.countryradios.R

/** View binding of layout/cr_fragment_buy_premium. */
class CrFragmentBuyPremiumBinding private constructor(private val rootView: FrameLayout) : ViewBinding {
    /**
     * A lookup that finds no view throws, since the property type is not nullable.
     */
    val btnClose: ImageButton = rootView.findViewById(R.id.btn_close)
    val cvBuyApp: View = rootView.findViewById(R.id.cv_buy_app)
    val btnPrivacyPolicy: TextView = rootView.findViewById(R.id.btn_privacy_policy)
    val btnTermsConditions: TextView = rootView.findViewById(R.id.btn_terms_conditions)
    val pbLoading: ProgressBar = rootView.findViewById(R.id.pb_loading)
    val tvErrorMessage: TextView = rootView.findViewById(R.id.tv_error_message)
    val flBuyAppBackground: FrameLayout = rootView.findViewById(R.id.fl_buy_app_background)
    val tvFormattedPrice: TextView = rootView.findViewById(R.id.tv_formatted_price)
    val tvFormattedPriceWithoutDiscount: TextView = rootView.findViewById(R.id.tv_formatted_price_without_discount)

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): CrFragmentBuyPremiumBinding {
            // Inflates with parent but unattached, so the root gets layout params for that parent.
            // It is added only when attachToParent is true and parent is not null.
            val root = inflater.inflate(R.layout.cr_fragment_buy_premium, parent, false)
            if (attachToParent) parent?.addView(root)
            // Throws ClassCastException if the layout's root is not a FrameLayout.
            return CrFragmentBuyPremiumBinding(root as FrameLayout)
        }
    }
}
