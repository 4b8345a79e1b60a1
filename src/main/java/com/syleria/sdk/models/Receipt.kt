/*
 * Holds the outcome of one payment. IAP builds it from the payment check's data and passes it back
 * as a Parcelable extra under "receipt", and the inventory and consume listeners deliver the same
 * type.
 */
package com.syleria.sdk.models

import android.os.Parcel
import android.os.Parcelable
import com.syleria.sdk.util.Constants
import org.json.JSONObject

class Receipt() : Parcelable {
    /**
     * Holds the server's string, such as SUCCESS for a paid order or CANCELED for one closed
     * unpaid, as the tests expect.
     */
    var status: String? = null
    var productId: String? = null
    var payTime: String? = null
    var cpOrderId: String? = null
    var uid: String? = null
    var currency: String? = null
    var country: String? = null
    /**
     * Kept as the server's string, e.g. 2.01, with no parsing to a number.
     */
    var amount: String? = null
    var developerPayload: String? = null

    /**
     * Each absent key leaves its field null, so a partial answer still gives a Receipt.
     */
    fun fromJSONObject(json: JSONObject) {
        status = json.optString(Constants.PARAM_STATUS, null)
        productId = json.optString(Constants.PARAM_PRODUCTID, null)
        payTime = json.optString(Constants.PARAM_PAYTIME, null)
        cpOrderId = json.optString(Constants.PARAM_CPORDERID, null)
        uid = json.optString(Constants.PARAM_UID, null)
        currency = json.optString(Constants.PARAM_CURRENCY, null)
        country = json.optString(Constants.PARAM_COUNTRY, null)
        amount = json.optString(Constants.PARAM_AMOUNT, null)
        developerPayload = json.optString(Constants.PARAM_DEVELOPERPAYLOAD, null)
    }

    /**
     * Same field order as writeToParcel; the nine reads and the nine writes must stay in step.
     */
    private constructor(parcel: Parcel) : this() {
        status = parcel.readString()
        productId = parcel.readString()
        payTime = parcel.readString()
        cpOrderId = parcel.readString()
        uid = parcel.readString()
        currency = parcel.readString()
        country = parcel.readString()
        amount = parcel.readString()
        developerPayload = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(status)
        dest.writeString(productId)
        dest.writeString(payTime)
        dest.writeString(cpOrderId)
        dest.writeString(uid)
        dest.writeString(currency)
        dest.writeString(country)
        dest.writeString(amount)
        dest.writeString(developerPayload)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Receipt> {
            override fun createFromParcel(parcel: Parcel) = Receipt(parcel)
            override fun newArray(size: Int) = arrayOfNulls<Receipt>(size)
        }
    }
}
