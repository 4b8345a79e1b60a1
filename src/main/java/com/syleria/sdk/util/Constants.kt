/*
 * Shared string and number constants for the SDK: server endpoint paths, request parameter names,
 * response JSON field names, header keys and the web domains used for URL prefix checks.
 * CustomWebViewClient matches page URLs against the domain and payment-return constants with
 * startsWith. Headers uses the header keys, and PARAM_ANDROID_ID, to build its request header map.
 */
package com.syleria.sdk.util

class Constants {
    companion object {

        /**
         * Endpoint paths on the server; only METHOD_INIT and METHOD_CHECK_PAYMENT end with a
         * slash, so code joining them to a base or an id must keep that difference in mind.
         */
        const val METHOD_INIT = "/udpweb/init/"
        const val METHOD_CHECK_PAYMENT = "/udpweb/payment/check/"
        const val METHOD_CONSUME = "/udpweb/purchases/consume"
        const val METHOD_GET_URL = "/udpweb/payment/geturl"
        const val METHOD_PURCHASABLE = "/udpweb/products/purchasable"
        const val METHOD_QUERY_INVENTORY = "/udpweb/purchases/inventory"
        const val METHOD_QUERY_PRODUCTS = "/udpweb/products/list"

        const val HEADER_KEY_INIT_TOKEN = "initToken"

        /**
         * Request parameter names; PARAM_ANDROID_ID is also used as a header name by Headers.
         */
        const val PARAM_AMOUNT = "amount"
        const val PARAM_ANDROID_ID = "androidID"
        const val PARAM_ANDROID_LANG = "language"
        const val PARAM_APPID = "appID"
        const val PARAM_CLIENT_ID = "clientID"
        const val PARAM_CONSUMABLE = "consumable"
        const val PARAM_COUNTRY = "country"
        const val PARAM_CPORDERID = "cpOrderID"
        const val PARAM_CURRENCY = "currency"
        const val PARAM_DESCRIPTION = "description"
        const val PARAM_DEVELOPERPAYLOAD = "developerPayload"
        const val PARAM_ID = "id"
        const val PARAM_LIMIT = "limit"
        const val PARAM_LOCALIZATION = "localization"
        const val PARAM_OFFSET = "offset"
        const val PARAM_PAYTIME = "payTime"
        const val PARAM_PRICE = "price"
        const val PARAM_PRODUCTID = "productID"
        const val PARAM_PRODUCTIDS = "productIDs"
        const val PARAM_SOURCE = "source"
        const val PARAM_STATUS = "status"
        const val PARAM_TITLE = "title"
        const val PARAM_UID = "uid"

        /**
         * JSON field names read from server responses; RESPONSE_FIELD_COUNTRY has the same text as
         * PARAM_COUNTRY.
         */
        const val RESPONSE_FIELD_COUNTRY = "country"
        const val RESPONSE_FIELD_DATA = "data"
        const val RESPONSE_FIELD_ERRORCODE = "errorCode"
        const val RESPONSE_FIELD_ERRORMSG = "errorMessage"
        const val RESPONSE_FIELD_EXIST = "exist"
        const val RESPONSE_FIELD_PRODUCTS = "products"
        const val RESPONSE_FIELD_PURCHASABLE = "purchasable"
        const val RESPONSE_FIELD_RECEIPTS = "receipts"
        const val RESPONSE_FIELD_SUCCESS = "success"
        const val RESPONSE_FIELD_URL = "url"

        /**
         * HEADER_KEY_IDENTIFIER_VALUE is the value sent under HEADER_KEY_IDENTIFIER, not a key
         * itself.
         */
        const val HEADER_KEY_IDENTIFIER = "Identifier"
        const val HEADER_KEY_IDENTIFIER_VALUE = "Store_Sdk"
        const val HEADER_KEY_IDENTIFIER_VERSION = "Identifier-Version"
        const val HEADER_KEY_APIKEY = "APIKEY"

        /**
         * These domains end in a slash, so the startsWith checks in CustomWebViewClient match only
         * URLs on exactly that host.
         */
        const val REDSYS_DOMAIN_SIS = "https://sis.redsys.es/"
        const val REDSYS_DOMAIN_SAS = "https://sas.redsys.es/"
        const val WEB_DOMAIN = "https://secure.store.example"
        const val UPTODOWN_DOMAIN = "https://www.store.example/"
        /**
         * Both payment-return URLs begin with UPTODOWN_DOMAIN, so they also pass the
         * allowed-domain check and must be tested separately.
         */
        const val UPTODOWN_PAYMENT_KO = "https://www.store.example/udpweb/paymentko"
        const val UPTODOWN_PAYMENT_OK = "https://www.store.example/udpweb/paymentok"

        const val TIMEOUT_ACCEPTABLE = 59000
        const val APIKEY_SALT = "APIKEY_SALT_PLACEHOLDER"
        const val DELAY_RETRY = 5000L
    }
}
