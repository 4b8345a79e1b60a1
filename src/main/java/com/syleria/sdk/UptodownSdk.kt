/*
 * Client for an in-app payments web service, with its state kept in one SharedPreferences file.
 * init stores the token, app ID, source and user ID and posts them for validation. queryProducts,
 * queryInventory and consumePurchase read the stored token, post form requests with Headers, and
 * turn the JSON success flag into listener callbacks. HTTP errors go to the matching error
 * listener classes, which may resend once. startPayment checks its input and opens the IAP
 * activity. The token is saved before the init request and cleared on any init failure, so the
 * other calls see it while init is still pending.
 */
package com.syleria.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.syleria.sdk.activities.IAP
import com.syleria.sdk.listeners.InitListener
import com.syleria.sdk.listeners.PurchaseListener
import com.syleria.sdk.listeners.QueryInventoryListener
import com.syleria.sdk.listeners.QueryProductsListener
import com.syleria.sdk.models.PaymentData
import com.syleria.sdk.models.Product
import com.syleria.sdk.models.Receipt
import com.syleria.sdk.util.Headers
import org.json.JSONException
import org.json.JSONObject

/**
 * Only context is held. Every getter reads SharedPreferences by name, so separate instances on the
 * same app share the token, app ID and country.
 */
class UptodownSdk(internal val context: Context) {
    /*
        * Initialization Methods
        ***********************/
    fun init(initToken: String?, appId: String?, source: String?, initListener: InitListener?) {
        // Passes a null userId, which removes any user ID saved by an earlier call.
        init(initToken, appId, source, null, initListener)
    }

    /**
     * Token, app ID and source must all be non-null. Otherwise nothing is stored or sent, and only
     * a non-null listener is told.
     */
    fun init(initToken: String?, appId: String?, source: String?, userId: String?, initListener: InitListener?) {
        if (initToken != null && appId != null && source != null) {
            // The values are written before the request so the error listener and later calls can
            // read them. apply() updates the in-memory preferences at once.
            saveInitToken(initToken)
            saveAppId(appId)
            saveSource(source)
            saveUserId(userId)
            val queue = Volley.newRequestQueue(context)
            // The path ends with the app ID and this app's package name; for example, app ID 42
            // and package com.example.game give init/42/com.example.game.
            val url = "https://secure.payments.example/udpweb/init/" + appId + "/" + context.packageName
            val strReq: StringRequest = object : StringRequest(Request.Method.POST, url, Response.Listener<String> { response ->
                var errorCode = IAPHELPER_UNKNOWN_ERROR
                var errorMessage: String = context.getString(R.string.generic_error)
                try {
                    val jsonObjectResponse = JSONObject(response)
                    // A missing success field counts as 0, so a body of {} takes the failure
                    // branch with the default code and generic message.
                    val success = if (!jsonObjectResponse.isNull("success")) jsonObjectResponse.getInt("success") else 0
                    if (success == 0) {
                        // Every failure branch clears the token, so the other calls report the
                        // missing-token code until init succeeds.
                        saveInitToken(null)
                        if (!jsonObjectResponse.isNull("errorCode")) errorCode = jsonObjectResponse.getInt("errorCode")
                        if (!jsonObjectResponse.isNull("errorMessage")) errorMessage = jsonObjectResponse.getString("errorMessage")
                        initListener?.onInitializedFailed(errorCode, errorMessage)
                    } else {
                        // getJSONObject throws when data is absent. That lands in the
                        // JSONException handler, which reports error_invalid_json.
                        val data = jsonObjectResponse.getJSONObject("data")
                        val exist = if (!data.isNull("exist")) data.getBoolean("exist") else false
                        // An exist value that is false or absent is reported as a failure with the
                        // default code and generic message.
                        if (exist) {
                            // The stored country is later sent as a parameter by queryProducts.
                            if (!data.isNull("country")) setCountry(data.getString("country"))
                            initListener?.onInitialized(getAndroidId())
                        } else {
                            saveInitToken(null)
                            initListener?.onInitializedFailed(errorCode, errorMessage)
                        }
                    }
                } catch (e: JSONException) {
                    // Both handlers clear the token, as the failure branches do. A non-JSON body
                    // reports error_invalid_json, and any other exception reports the generic
                    // message.
                    saveInitToken(null)
                    e.printStackTrace()
                    errorMessage = context.getString(R.string.error_invalid_json)
                    initListener?.onInitializedFailed(errorCode, errorMessage)
                } catch (e: Exception) {
                    saveInitToken(null)
                    e.printStackTrace()
                    initListener?.onInitializedFailed(errorCode, errorMessage)
                }
            }, InitErrorListener(this, initToken, appId, source, userId, initListener)) {
                override fun getHeaders(): Map<String, String> {
                    return Headers(context).getHeaders()
                }

                // Volley sends these as a form-encoded body. The token is the captured argument,
                // not the stored preference.
                override fun getParams(): Map<String, String> {
                    return HashMap<String, String>().apply {
                        put("initToken", initToken)
                    }
                }
            }
            // Each call creates a new queue. The request runs asynchronously and init returns at
            // once.
            queue.add(strReq)
        } else if (initListener != null) {
            initListener.onInitializedFailed(IAPHELPER_UNKNOWN_ERROR, context.getString(R.string.error_init_token))
        }
    }

    /**
     * The annotation silences the lint warning about reading a hardware identifier. The value read
     * here is what a successful init hands to onInitialized.
     */
    @SuppressLint("HardwareIds")
    private fun getAndroidId(): String {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }
    /*
        * End region Initialization Methods
        **********************************/

    /*
        * Products Methods
        *****************/
    fun queryProducts(limit: Int, offset: Int, queryProductsListener: QueryProductsListener?) {
        // A null ID list makes getParams leave out the productIDs parameter.
        queryProducts(null, limit, offset, queryProductsListener)
    }

    fun queryProducts(productIds: List<String?>?, limit: Int, offset: Int, listener: QueryProductsListener?) {
        // The token is read from preferences on each call, so clearing it after a failed init
        // blocks this call immediately.
        if (initToken == null) {
            Log.d(UptodownSdk::class.java.name, context.getString(R.string.error_init_token))
            listener?.onQueryProductsFailed(IAPHELPER_MISSING_TOKEN, context.getString(R.string.error_init_token))
        } else {
            val queue = Volley.newRequestQueue(context)
            val strReq: StringRequest = object : StringRequest(Request.Method.POST, "https://secure.payments.example/udpweb/products/list", Response.Listener<String> { response ->
                var errorCode = IAPHELPER_UNKNOWN_ERROR
                var errorMessage: String = context.getString(R.string.generic_error)
                try {
                    val jsonObjectResponse = JSONObject(response)
                    // Success needs a nonzero success value plus data.products. A missing data or
                    // products field reports the unknown code with the generic message.
                    val success = if (!jsonObjectResponse.isNull("success")) jsonObjectResponse.getInt("success") else 0
                    if (success == 0) {
                        if (!jsonObjectResponse.isNull("errorCode")) errorCode = jsonObjectResponse.getInt("errorCode")
                        if (!jsonObjectResponse.isNull("errorMessage")) errorMessage = jsonObjectResponse.getString("errorMessage")
                        listener?.onQueryProductsFailed(errorCode, errorMessage)
                    } else {
                        if (!jsonObjectResponse.isNull("data")) {
                            val data = jsonObjectResponse.getJSONObject("data")
                            if (!data.isNull("products")) {
                                val products = ArrayList<Product>()
                                val productsArray = data.getJSONArray("products")
                                // Each element becomes a Product through fromJSONObject. An empty
                                // array delivers an empty list to onQueryProductsReceived.
                                for (i in 0 until productsArray.length()) {
                                    val product = Product()
                                    product.fromJSONObject(productsArray.getJSONObject(i))
                                    products.add(product)
                                }
                                listener?.onQueryProductsReceived(products)
                            } else {
                                listener?.onQueryProductsFailed(errorCode, errorMessage)
                            }
                        } else {
                            listener?.onQueryProductsFailed(errorCode, errorMessage)
                        }
                    }
                } catch (e: JSONException) {
                    // A malformed body or element reports error_invalid_json with the unknown
                    // code. Any other exception reports the generic message.
                    e.printStackTrace()
                    errorMessage = context.getString(R.string.error_invalid_json)
                    listener?.onQueryProductsFailed(errorCode, errorMessage)
                } catch (e: Exception) {
                    e.printStackTrace()
                    listener?.onQueryProductsFailed(errorCode, errorMessage)
                }
            }, QueryProductsErrorListener(this, productIds, limit, offset, listener)) {
                override fun getHeaders(): Map<String, String> {
                    return Headers(context).getHeaders()
                }

                // Volley calls this while building the body, so appID and country are read from
                // preferences at send time, not when queryProducts was called.
                override fun getParams(): Map<String, String> {
                    val params = HashMap<String, String>()
                    if (productIds != null) {
                        var productIDsParam = StringBuilder()
                        // IDs are joined with commas, so [a, b, c] gives a,b,c. An empty list
                        // still sends productIDs as an empty string.
                        for (productId in productIds) {
                            if (productIDsParam.length == 0) productIDsParam = StringBuilder(productId!!) else productIDsParam.append(",").append(productId)
                        }
                        params["productIDs"] = productIDsParam.toString()
                    }
                    appId?.let { params["appID"] = it }
                    params["limit"] = limit.toString()
                    params["offset"] = offset.toString()
                    // country is present only after an init response supplied one or setCountry
                    // stored one.
                    country?.let { params.put("country", it) }
                    return params
                }
            }
            queue.add(strReq)
        }
    }
    /*
        * End region Products Methods
        ****************************/

    /*
        * Purchases Methods
        *****************/
    fun startPayment(paymentData: PaymentData?, activity: Activity) {
        // Each failed check only logs and returns. There is no listener here, so the caller gets
        // no callback.
        if (initToken == null) {
            Log.d(UptodownSdk::class.java.name, context.getString(R.string.error_init_token))
        } else if (paymentData == null) {
            Log.d(UptodownSdk::class.java.name, context.getString(R.string.msg_paymentdata_required))
        } else if (paymentData.clientId.isNullOrEmpty()) {
            // isNullOrEmpty treats an empty string like null, for both clientId and cpOrderId.
            Log.d(UptodownSdk::class.java.name, context.getString(R.string.msg_clientid_required))
        } else if (paymentData.product == null) {
            Log.d(UptodownSdk::class.java.name, context.getString(R.string.msg_product_required))
        } else if (paymentData.cpOrderId.isNullOrEmpty()) {
            Log.d(UptodownSdk::class.java.name, context.getString(R.string.msg_cporderid_required))
        } else {
            // The payment data travels as a Parcelable inside a Bundle stored under the extra key
            // bundle.
            val intent = Intent(context, IAP::class.java)
            val bundle = Bundle()
            bundle.putParcelable("paymentData", paymentData)
            intent.putExtra("bundle", bundle)
            // The result arrives in the calling activity's onActivityResult with request code
            // 2398.
            activity.startActivityForResult(intent, 2398)
            // This call must come right after starting the activity to replace the default
            // transition.
            activity.overridePendingTransition(R.anim.bottom_to_original_in, R.anim.fade_out)
        }
    }

    /**
     * Requests receipts for the stored app, paged by limit and offset, which go straight into the
     * form body.
     */
    fun queryInventory(limit: Int, offset: Int, listener: QueryInventoryListener?) {
        if (initToken == null) {
            Log.d(UptodownSdk::class.java.name, context.getString(R.string.error_init_token))
            listener?.onQueryInventoryFailed(IAPHELPER_MISSING_TOKEN, context.getString(R.string.error_init_token))
        } else {
            val queue = Volley.newRequestQueue(context)
            val strReq: StringRequest = object : StringRequest(Request.Method.POST, "https://secure.payments.example/udpweb/purchases/inventory", Response.Listener<String> { response ->
                var errorCode = IAPHELPER_UNKNOWN_ERROR
                var errorMessage: String = context.getString(R.string.generic_error)
                try {
                    val jsonObjectResponse = JSONObject(response)
                    // As with products, a missing success field counts as 0. The server's
                    // errorCode and errorMessage replace the defaults when present.
                    val success = if (!jsonObjectResponse.isNull("success")) jsonObjectResponse.getInt("success") else 0
                    if (success == 0) {
                        if (!jsonObjectResponse.isNull("errorCode")) errorCode = jsonObjectResponse.getInt("errorCode")
                        if (!jsonObjectResponse.isNull("errorMessage")) errorMessage = jsonObjectResponse.getString("errorMessage")
                        listener?.onQueryInventoryFailed(errorCode, errorMessage)
                    } else {
                        if (!jsonObjectResponse.isNull("data")) {
                            val data = jsonObjectResponse.getJSONObject("data")
                            // Each receipts element is parsed into a new Receipt. A missing data
                            // or receipts field reports IAPHELPER_UNKNOWN_ERROR with the generic
                            // message.
                            if (!data.isNull("receipts")) {
                                val receipts = ArrayList<Receipt>()
                                val receiptsArray = data.getJSONArray("receipts")
                                for (i in 0 until receiptsArray.length()) {
                                    val receipt = Receipt()
                                    receipt.fromJSONObject(receiptsArray.getJSONObject(i))
                                    receipts.add(receipt)
                                }
                                listener?.onQueryInventoryReceived(receipts)
                            } else {
                                listener?.onQueryInventoryFailed(IAPHELPER_UNKNOWN_ERROR, errorMessage)
                            }
                        } else {
                            listener?.onQueryInventoryFailed(IAPHELPER_UNKNOWN_ERROR, errorMessage)
                        }
                    }
                } catch (e: JSONException) {
                    // Parsing errors report error_invalid_json. Any other exception keeps the
                    // generic message.
                    e.printStackTrace()
                    errorMessage = context.getString(R.string.error_invalid_json)
                    listener?.onQueryInventoryFailed(errorCode, errorMessage)
                } catch (e: Exception) {
                    e.printStackTrace()
                    listener?.onQueryInventoryFailed(errorCode, errorMessage)
                }
            }, QueryInventoryErrorListener(this, limit, offset, listener)) {
                override fun getHeaders(): Map<String, String> {
                    return Headers(context).getHeaders()
                }

                // Unlike queryProducts, no country or product IDs are sent.
                override fun getParams(): Map<String, String> {
                    return HashMap<String, String>().apply {
                        put("limit", limit.toString())
                        put("offset", offset.toString())
                        appId?.let { put("appID", it) }
                    }
                }
            }
            queue.add(strReq)
        }
    }

    fun consumePurchase(receipt: Receipt?, listener: PurchaseListener?) {
        // Any missing piece, whether the token, the receipt, cpOrderId or productId, reports the
        // missing-token code and message, even when only the receipt is incomplete.
        if (initToken == null || receipt == null || receipt.cpOrderId == null || receipt.productId == null) {
            Log.d(UptodownSdk::class.java.name, context.getString(R.string.error_init_token))
            listener?.onPurchaseConsumeFailed(IAPHELPER_MISSING_TOKEN, context.getString(R.string.error_init_token))
        } else {
            val queue = Volley.newRequestQueue(context)
            val strReq: StringRequest = object : StringRequest(Request.Method.POST, "https://secure.payments.example/udpweb/purchases/consume", Response.Listener<String> { response ->
                var errorCode = IAPHELPER_UNKNOWN_ERROR
                var errorMessage: String = context.getString(R.string.generic_error)
                try {
                    val jsonObjectResponse = JSONObject(response)
                    val success = if (!jsonObjectResponse.isNull("success")) jsonObjectResponse.getInt("success") else 0
                    if (success == 0) {
                        if (!jsonObjectResponse.isNull("errorCode")) errorCode = jsonObjectResponse.getInt("errorCode")
                        // Without an error message from the server, the generic one is reported
                        if (!jsonObjectResponse.isNull("errorMessage")) {
                            errorMessage = jsonObjectResponse.getString("errorMessage")
                        }
                        listener?.onPurchaseConsumeFailed(errorCode, errorMessage)
                    } else {
                        // The inner try catches failures while reading data, so they are reported
                        // here rather than by the outer handlers.
                        try {
                            if (!jsonObjectResponse.isNull("data")) {
                                val data = jsonObjectResponse.getJSONObject("data")
                                val consumeReceipt = Receipt()
                                // A new Receipt is built from the server's data instead of
                                // updating the one passed in.
                                consumeReceipt.fromJSONObject(data)
                                listener?.onPurchaseConsumed(consumeReceipt)
                            } else {
                                // A success without data still fails, with the unknown code.
                                listener?.onPurchaseConsumeFailed(IAPHELPER_UNKNOWN_ERROR, errorMessage)
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            errorMessage = context.getString(R.string.error_invalid_json)
                            listener?.onPurchaseConsumeFailed(errorCode, errorMessage)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            listener?.onPurchaseConsumeFailed(errorCode, errorMessage)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    errorMessage = context.getString(R.string.error_invalid_json)
                    listener?.onPurchaseConsumeFailed(errorCode, errorMessage)
                } catch (e: Exception) {
                    e.printStackTrace()
                    listener?.onPurchaseConsumeFailed(errorCode, errorMessage)
                }
            }, ConsumePurchaseErrorListener(this, receipt, listener)) {
                override fun getHeaders(): Map<String, String> {
                    return Headers(context).getHeaders()
                }

                // Both receipt IDs are read again when Volley builds the body. appID is added only
                // when one is stored.
                override fun getParams(): Map<String, String> {
                    return HashMap<String, String>().apply {
                        if (receipt.cpOrderId != null) put("cpOrderID", receipt.cpOrderId!!)
                        if (receipt.productId != null) put("productID", receipt.productId!!)
                        appId?.let { put("appID", it) }
                    }
                }
            }
            queue.add(strReq)
        }
    }
    /*
        * End region Purchases Methods
        *************************/


    /*
        * General SharedPreferences operations
        *************************************/
    private val initToken: String?
        get() {
            // Read afresh on each access. It is null when no token was stored or a failure cleared
            // it.
            return readPreference(context, SP_KEY_INIT_TOKEN, null)
        }

    /**
     * This is internal so InitErrorListener can clear the token. Passing null removes the key,
     * because a null string given to the editor acts as a remove.
     */
    internal fun saveInitToken(initToken: String?) {
        writePreference(context, SP_KEY_INIT_TOKEN, initToken)
    }

    /**
     * The app ID saved by init, sent as appID by the product, inventory and consume requests when
     * present.
     */
    val appId: String?
        get() {
            return readPreference(context, SP_KEY_APPID, null)
        }

    private fun saveAppId(appId: String?) {
        writePreference(context, SP_KEY_APPID, appId)
    }

    /**
     * Returns the source stored by the latest init call that passed its null checks.
     */
    val source: String?
        get() {
            return readPreference(context, SP_KEY_SOURCE, null)
        }

    private fun saveSource(source: String?) {
        writePreference(context, SP_KEY_SOURCE, source)
    }

    /**
     * Null when init ran without a user ID, because saveUserId(null) removes the key.
     */
    val userId: String?
        get() {
            return readPreference(context, SP_KEY_USERID, null)
        }

    private fun saveUserId(userId: String?) {
        writePreference(context, SP_KEY_USERID, userId)
    }

    /**
     * An app can call this to replace the country that init stored. Passing null removes it, and
     * product queries then leave out the country parameter.
     */
    fun setCountry(country: String?) {
        writePreference(context, SP_KEY_COUNTRY, country)
    }

    val country: String?
        get() {
            return readPreference(context, SP_KEY_COUNTRY, null)
        }
    /*
        * End region General SharedPreferences operations
        ***********************************************/

    companion object {
        /**
         * One private preferences file holds every value below and is shared by all instances in
         * the app.
         */
        const val SHARED_PREFERENCES_NAME = "UptodownSdk"
        const val SP_KEY_INIT_TOKEN = "initToken"
        const val SP_KEY_APPID = "appId"
        const val SP_KEY_SOURCE = "source"
        const val SP_KEY_USERID = "userId"
        const val SP_KEY_COUNTRY = "country"
        /**
         * A single retry guard shared by all four error listeners: zero lets the next 401 retry,
         * and a timestamp marks a retry in flight. While it is nonzero, a 401 of any request type
         * reports failure and resets the guard to zero.
         */
        internal var lastRetryMillis: Long = 0
        /**
         * When true, a 401 qualifies for retry without the offset test.
         */
        var debug = false
        /**
         * Codes passed to listeners for a missing token or incomplete input, and a catch-all used
         * when the server gives none.
         */
        const val IAPHELPER_MISSING_TOKEN = -1007
        const val IAPHELPER_UNKNOWN_ERROR = -1008
        /**
         * Failures are printed and ignored, so a value may not be saved. apply() writes to disk in
         * the background.
         */
        private fun writePreference(context: Context, key: String, value: String?) {
            try {
                val preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                val editor = preferences.edit()
                editor.putString(key, value)
                editor.apply()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Returns null when the key is absent or reading throws. defaultValue only matters when
         * the key exists, and every call here passes null.
         */
        private fun readPreference(context: Context, key: String, defaultValue: String?): String? {
            var value: String? = null
            try {
                val preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                if (preferences.contains(key)) value = preferences.getString(key, defaultValue)
            } catch (e: Exception) {
            }
            return value
        }
    }
}
