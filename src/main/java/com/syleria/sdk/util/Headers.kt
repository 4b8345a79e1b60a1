/*
 * Builds the fixed request headers once, at construction: a version, the API key from Crypto, the
 * SDK identifier and the device's Android ID. getHeaders returns the map itself, not a copy.
 */
package com.syleria.sdk.util

import android.content.Context
import android.provider.Settings

class Headers(val context: Context?){
    private var headers: MutableMap<String, String> = HashMap()

    init{
        headers[Constants.HEADER_KEY_IDENTIFIER_VERSION] = "47"
        headers[Constants.HEADER_KEY_APIKEY] = Crypto.getApikey()
        headers[Constants.HEADER_KEY_IDENTIFIER] = Constants.HEADER_KEY_IDENTIFIER_VALUE
        headers[Constants.PARAM_ANDROID_ID] = Settings.Secure.getString(context?.contentResolver, Settings.Secure.ANDROID_ID)
    }

    fun getHeaders(): Map<String, String> = headers
}
