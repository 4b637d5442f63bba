/*
 * Binds the consent layout by inflating it without a parent and exposing its root frame, web view
 * and progress bar as typed fields.
 */
package com.garlano.coreprovider.ads.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.viewbinding.ViewBinding
import com.garlano.coreprovider.ads.R

/** View binding of layout/webview_consent_layout. */
class WebviewConsentLayoutBinding private constructor(
    private val rootView: FrameLayout,
    val webview: WebView,
    val progressBar: ProgressBar,
) : ViewBinding {

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): WebviewConsentLayoutBinding {
            // With a null parent and attachToRoot false, the root is left unattached, so the
            // caller must add it to a container. The cast fails if the layout's root is not a
            // FrameLayout.
            val root = inflater.inflate(R.layout.webview_consent_layout, null, false) as FrameLayout
            return WebviewConsentLayoutBinding(root, root.findViewById(R.id.webview), root.findViewById(R.id.progress_bar))
        }
    }
}
