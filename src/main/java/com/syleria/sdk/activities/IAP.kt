/*
 * Runs one payment as a chain of server calls, each started from the callback of the one before:
 * the optional country choice, the purchasable check, the request for the payment page's URL and,
 * on back, the check of the outcome. Every call goes through post, which either hands the answer's
 * data object to the next step or ends the screen through reportError or finishWithError. The
 * lateinit fields are all set in onCreate before the first request.
 */
package com.syleria.sdk.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.syleria.sdk.R
import com.syleria.sdk.UptodownSdk
import com.syleria.sdk.listeners.CountryClickListener
import com.syleria.sdk.models.Country
import com.syleria.sdk.models.PaymentData
import com.syleria.sdk.models.Receipt
import com.syleria.sdk.util.Constants
import com.syleria.sdk.util.CustomWebViewClient
import com.syleria.sdk.util.Headers
import com.syleria.sdk.viewholders.CountryViewHolder
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * The payment screen that startPayment opens. Without a stored country it first lists the
 * countries to choose from. It asks the server whether the product is purchasable, shows the
 * payment page, and when the user goes back asks the server for the payment's outcome. It
 * finishes with result 0 and the Receipt under "receipt", or result 1 with "errorCode" and
 * "errorMsg".
 */
class IAP : Activity(), CountryClickListener {
    /**
     * Built per screen on this activity. It supplies the stored country, appId, source and userId
     * sent with the requests, and setCountry writes the chosen country back.
     */
    private lateinit var sdk: UptodownSdk
    private lateinit var paymentData: PaymentData
    private lateinit var queue: RequestQueue
    private lateinit var countryList: RecyclerView
    private lateinit var webView: WebView
    private var countries: List<Country> = emptyList()
    // Set once the outcome is asked for, so a second back press sends no second request.
    private var checkingPayment = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_iap)
        sdk = UptodownSdk(this)
        // The caller must put a Bundle under "bundle" that holds the PaymentData under
        // "paymentData"; onCreate throws if either is absent.
        paymentData = intent.getBundleExtra("bundle")!!.getParcelable("paymentData")!!
        queue = Volley.newRequestQueue(this)
        countryList = findViewById(R.id.rv_countries)
        webView = findViewById(R.id.wv_payment)
        if (sdk.country == null) showCountries() else checkPurchasable()
    }

    private fun showCountries() {
        // Every ISO two-letter code, named in the default locale and sorted by that name, so in
        // English the first row is Afghanistan with code AF. Every row gets the same placeholder
        // flag.
        countries = Locale.getISOCountries()
                .map { Country(it, Locale("", it).displayCountry, getDrawable(R.drawable.flag_placeholder)) }
                .sortedBy { it.name }
        countryList.layoutManager = LinearLayoutManager(this)
        countryList.adapter = object : RecyclerView.Adapter<CountryViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
                val row = LayoutInflater.from(parent.context).inflate(R.layout.row_country, parent, false)
                return CountryViewHolder(row, this@IAP)
            }

            // Rows bind by position in countries, the same list onCountryClick indexes, so the two
            // stay aligned.
            override fun onBindViewHolder(holder: CountryViewHolder, position: Int) = holder.bindCountry(countries[position])

            override fun getItemCount() = countries.size
        }
        countryList.visibility = View.VISIBLE
    }

    override fun onCountryClick(position: Int) {
        // Stored before the check so that loadPaymentPage sends it, and so later screens skip the
        // list.
        sdk.setCountry(countries[position].code)
        countryList.visibility = View.GONE
        checkPurchasable()
    }

    private fun checkPurchasable() {
        // With no product the productId is null, and getParams leaves it out of the body.
        val params = mapOf(Constants.PARAM_CLIENT_ID to paymentData.clientId,
                Constants.PARAM_PRODUCTID to paymentData.product?.productId,
                Constants.PARAM_APPID to sdk.appId)
        // An answer without the purchasable field makes getBoolean throw a JSONException, which
        // post turns into the invalid-JSON error.
        post(Constants.METHOD_PURCHASABLE, params) { data ->
            if (data.getBoolean(Constants.RESPONSE_FIELD_PURCHASABLE)) loadPaymentPage()
            else finishWithError(UptodownSdk.IAPHELPER_UNKNOWN_ERROR, getString(R.string.generic_error))
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun loadPaymentPage() {
        val params = mapOf(Constants.PARAM_CLIENT_ID to paymentData.clientId,
                Constants.PARAM_CPORDERID to paymentData.cpOrderId,
                Constants.PARAM_PRODUCTID to paymentData.product?.productId,
                Constants.PARAM_DEVELOPERPAYLOAD to paymentData.developerPayload,
                Constants.PARAM_APPID to sdk.appId,
                Constants.PARAM_SOURCE to sdk.source,
                Constants.PARAM_UID to sdk.userId,
                Constants.PARAM_COUNTRY to sdk.country)
        post(Constants.METHOD_GET_URL, params) { data ->
            webView.settings.javaScriptEnabled = true
            // The tests show this client sending https links to other hosts, and mailto and tel
            // links, to outside activities.
            webView.webViewClient = CustomWebViewClient(this)
            webView.visibility = View.VISIBLE
            webView.loadUrl(data.getString(Constants.RESPONSE_FIELD_URL))
        }
    }

    @Deprecated("Back closes the payment and asks the server for its outcome.")
    override fun onBackPressed() {
        // Back does not call super, so it closes the screen only through the outcome check's
        // answer or its error.
        if (checkingPayment) return
        checkingPayment = true
        // The order id is appended to the method's path, and only appId goes in the body.
        post(Constants.METHOD_CHECK_PAYMENT + paymentData.cpOrderId, mapOf(Constants.PARAM_APPID to sdk.appId)) { data ->
            val receipt = Receipt()
            receipt.fromJSONObject(data)
            // Result 0 means an outcome came back, not that it was paid: an unpaid page gives a
            // CANCELED receipt here, and the caller reads its status.
            setResult(0, Intent().putExtra("receipt", receipt))
            finish()
        }
    }

    private fun finishWithError(errorCode: Int, errorMessage: String) {
        setResult(1, Intent().putExtra("errorCode", errorCode).putExtra("errorMsg", errorMessage))
        finish()
    }

    /**
     * Posts to the store's web server and hands the answer's data to onData. A failure answer, a
     * request error or unreadable JSON finishes the screen with the error.
     */
    private fun post(method: String, params: Map<String, String?>, onData: (JSONObject) -> Unit) {
        val strReq: StringRequest = object : StringRequest(Request.Method.POST, Constants.WEB_DOMAIN + method, Response.Listener<String> { response ->
            try {
                // onData runs inside this try, so a JSONException thrown by a step's callback,
                // such as a missing data or url field, also ends as the invalid-JSON error.
                val jsonObjectResponse = JSONObject(response)
                // A missing or null success field counts as 0, a failure; any other int, e.g. 1,
                // passes the data on.
                val success = if (!jsonObjectResponse.isNull(Constants.RESPONSE_FIELD_SUCCESS)) jsonObjectResponse.getInt(Constants.RESPONSE_FIELD_SUCCESS) else 0
                if (success == 0) reportError(jsonObjectResponse)
                else onData(jsonObjectResponse.getJSONObject(Constants.RESPONSE_FIELD_DATA))
            } catch (e: JSONException) {
                e.printStackTrace()
                finishWithError(UptodownSdk.IAPHELPER_UNKNOWN_ERROR, getString(R.string.error_invalid_json))
            }
        }, Response.ErrorListener { error ->
            try {
                // An HTTP error's body is read as the same error JSON. With no network response,
                // as on a timeout, or with a body that is not JSON, the catch gives the generic
                // error.
                reportError(JSONObject(String(error.networkResponse.data)))
            } catch (e: Exception) {
                e.printStackTrace()
                finishWithError(UptodownSdk.IAPHELPER_UNKNOWN_ERROR, getString(R.string.generic_error))
            }
        }) {
            override fun getHeaders(): Map<String, String> {
                return Headers(this@IAP).getHeaders()
            }

            override fun getParams(): Map<String, String> {
                val body = HashMap<String, String>()
                // A value that is not stored is left out.
                for ((key, value) in params) value?.let { body[key] = it }
                return body
            }
        }
        queue.add(strReq)
    }

    private fun reportError(json: JSONObject) {
        // These defaults stand when the error JSON lacks a field or holds null in it.
        var errorCode = UptodownSdk.IAPHELPER_UNKNOWN_ERROR
        var errorMessage: String = getString(R.string.generic_error)
        if (!json.isNull(Constants.RESPONSE_FIELD_ERRORCODE)) errorCode = json.getInt(Constants.RESPONSE_FIELD_ERRORCODE)
        if (!json.isNull(Constants.RESPONSE_FIELD_ERRORMSG)) errorMessage = json.getString(Constants.RESPONSE_FIELD_ERRORMSG)
        finishWithError(errorCode, errorMessage)
    }
}
