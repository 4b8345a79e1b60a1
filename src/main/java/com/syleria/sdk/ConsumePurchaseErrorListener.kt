/*
 * Handles HTTP failures of a consume request for UptodownSdk. A qualifying 401 schedules
 * RetryConsumePurchaseRunnable, which resends with the kept sdk, receipt and listener, and the
 * listener stays silent while that retry is pending. Any other outcome passes the error body's
 * JSON errorCode and errorMessage, or the defaults, to onPurchaseConsumeFailed.
 */
package com.syleria.sdk

import android.os.Handler
import com.android.volley.Response
import com.android.volley.VolleyError
import com.syleria.sdk.listeners.PurchaseListener
import com.syleria.sdk.models.Receipt
import com.syleria.sdk.util.Constants
import com.syleria.sdk.util.Crypto
import org.json.JSONException
import org.json.JSONObject

internal class ConsumePurchaseErrorListener(var sdk: UptodownSdk, var receipt: Receipt?, var listener: PurchaseListener?) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        var errorCode = UptodownSdk.IAPHELPER_UNKNOWN_ERROR
        var errorMessage: String = sdk.context.getString(R.string.generic_error)
        var retry = false
        try {
            // If networkResponse is null, this access throws, and the generic catch keeps the
            // default code and message.
            if (error.networkResponse.statusCode == 401) {
                val timeDiff = Crypto.offsetInMillis
                if (UptodownSdk.debug || timeDiff < Constants.TIMEOUT_ACCEPTABLE || timeDiff > 3541000) {
                    // Zero means this is a first failure, so it may retry. A nonzero value,
                    // stamped by the runnable, marks the retried call, so the flag is reset and
                    // the failure is reported.
                    if (UptodownSdk.lastRetryMillis == 0L) {
                        retry = true
                        Handler().postDelayed(RetryConsumePurchaseRunnable(this), Constants.DELAY_RETRY)
                    } else UptodownSdk.lastRetryMillis = 0
                }
            }
            if (!retry) {
                val json = JSONObject(String(error.networkResponse.data))
                if (!json.isNull("errorCode")) errorCode = json.getInt("errorCode")
                if (!json.isNull("errorMessage")) errorMessage = json.getString("errorMessage")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            errorMessage = sdk.context.getString(R.string.error_invalid_json)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (!retry) listener?.onPurchaseConsumeFailed(errorCode, errorMessage)
    }

}
