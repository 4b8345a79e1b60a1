/*
 * Decides which links a WebView hands to other apps and which it keeps loading itself. Both
 * shouldOverrideUrlLoading overloads, one for newer APIs and one for older, pass the target URI
 * and the current page URL to handleUrl. An https link leaves the WebView only when the current
 * page is on an allowed domain and the target is not a payment-return URL. mailto and tel links go
 * to the matching system action. Returning true means the link was handed off; false lets the
 * WebView load it.
 */
package com.syleria.sdk.util

import android.annotation.TargetApi
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import java.lang.ref.WeakReference

class CustomWebViewClient(activity: Activity) : WebViewClient() {
    /**
     * A weak reference lets the activity be collected while the WebView still holds this client.
     */
    private val activityRef = WeakReference(activity)

    @TargetApi(Build.VERSION_CODES.N)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
        // A null view gives a null urlFrom, so https links then stay inside the WebView.
        return handleUrl(request.url, view?.url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return handleUrl(Uri.parse(url), view.url)
    }

    private fun handleUrl(uri: Uri, urlFrom: String?): Boolean {
        // Once the activity is gone, every link is left to the WebView.
        val activity = activityRef.get() ?: return false
        var intentAction: String? = null
        // Schemes other than https, mailto and tel leave intentAction null, so the method returns
        // false.
        if (uri.toString().startsWith("https://")) {
            // https links leave the WebView only when navigating away from a trusted page
            if (urlFrom != null && isAllowedUrl(urlFrom) && !isPaymentReturnUrl(uri.toString())) {
                intentAction = Intent.ACTION_VIEW
                Log.d("utd_debug", "action_view")
            }
        } else if (uri.toString().startsWith("mailto:")) {
            intentAction = Intent.ACTION_SENDTO
        } else if (uri.toString().startsWith("tel:")) {
            intentAction = Intent.ACTION_DIAL
        }
        if (intentAction != null) {
            try {
                activity.startActivity(Intent(intentAction, uri))
                return true
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                return false
            }

        }
        return false
    }

    private fun isAllowedUrl(url: String): Boolean {
        return url.startsWith(Constants.UPTODOWN_DOMAIN) ||
                url.startsWith(Constants.REDSYS_DOMAIN_SIS) ||
                url.startsWith(Constants.REDSYS_DOMAIN_SAS)
    }

    private fun isPaymentReturnUrl(url: String): Boolean {
        return url.startsWith(Constants.UPTODOWN_PAYMENT_OK) ||
                url.startsWith(Constants.UPTODOWN_PAYMENT_KO)
    }
}
