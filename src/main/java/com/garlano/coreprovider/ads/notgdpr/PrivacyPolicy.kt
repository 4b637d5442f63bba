/*
 * Shows a legal document in a modal dialog that wraps an embedded web page. Each of the two
 * functions follows the same steps. It inflates the shared consent layout and hides the progress
 * bar once the page finishes loading. It then enables JavaScript, loads a fixed page and opens a
 * dialog with one OK button, which is restyled after the dialog appears. Any exception raised
 * during setup is logged and swallowed, so the caller gets no dialog and no error.
 */
package com.garlano.coreprovider.ads.notgdpr

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.core.content.ContextCompat
import com.garlano.coreprovider.ads.R
import com.garlano.coreprovider.ads.databinding.WebviewConsentLayoutBinding
import timber.log.Timber

object PrivacyPolicy {
    fun showScreen(activity: Activity) {
        try {
            val binding = WebviewConsentLayoutBinding.inflate(activity.layoutInflater)
            // The client is replaced so that onPageFinished can hide the spinner. The spinner
            // stays visible until the first page completes.
            binding.webview.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    binding.progressBar.visibility = View.GONE
                }
            }
            binding.webview.settings.javaScriptEnabled = true
            binding.webview.loadUrl(
                "https://www.vendor.example/mobile/privacy-policy/"
            )
            // show() has to run before getButton, because the dialog's buttons exist only once it
            // has been created. The empty click handler relies on the default behaviour, where any
            // button press dismisses the dialog.
            val alertDialog: AlertDialog =
                AlertDialog.Builder(
                    activity
                ).setView(binding.root)
                    .setNegativeButton(
                        android.R.string.ok
                    ) { _, _ -> }
                    .show()
            val negativeButton: Button = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            // Background and text color are set by hand after showing, so they override whatever
            // the dialog theme gave the button.
            negativeButton.setBackgroundResource(R.drawable.legacy_ripple_consent_close)
            negativeButton.setTextColor(
                ContextCompat.getColor(
                    alertDialog.context,
                    R.color.legacy_consent_light
                )
            )
        } catch (exception: Exception) {
            Timber.e(exception, "Error while loading privacy terms")

        }
    }

    /**
     * Follows the same flow as showScreen and differs only in the page that is loaded.
     */
    fun showTermsOfServiceScreen(activity: Activity) {
        try {
            val binding = WebviewConsentLayoutBinding.inflate(activity.layoutInflater)
            binding.webview.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    binding.progressBar.visibility = View.GONE
                }
            }
            binding.webview.settings.javaScriptEnabled = true
            binding.webview.loadUrl("https://www.vendor.example/mobile/terms/")
            val alertDialog = AlertDialog
                .Builder(
                    activity
                ).setView(binding.root)
                .setNegativeButton(
                    android.R.string.ok
                ) { _, _ -> }
                .show()
            val negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            negativeButton.setBackgroundResource(R.drawable.legacy_ripple_consent_close)
            negativeButton.setTextColor(
                ContextCompat.getColor(
                    alertDialog.context,
                    R.color.legacy_consent_light
                )
            )
        } catch (exception: Exception) {
            Timber.e(exception, "Error while loading privacy terms")
        }
    }
}
