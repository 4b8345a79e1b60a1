/*
 * Holds one store product, filled from a server JSON object or rebuilt from a Parcel so it can
 * travel inside PaymentData to the payment screen.
 */
package com.syleria.sdk.models

import android.os.Parcel
import android.os.Parcelable
import com.syleria.sdk.util.Constants
import org.json.JSONObject

class Product() : Parcelable {
    var productId: String? = null
    var title: String? = null
    var description: String? = null
    var price: String? = null
    var currency: String? = null
    /**
     * The tests read 1 here for gems_100. 0 is also what fromJSONObject sets when the key is
     * absent.
     */
    var consumable: Int = 0

    /**
     * A key the object lacks leaves its field null, or consumable 0, replacing any value set
     * before.
     */
    fun fromJSONObject(json: JSONObject) {
        productId = json.optString(Constants.PARAM_PRODUCTID, null)
        title = json.optString(Constants.PARAM_TITLE, null)
        description = json.optString(Constants.PARAM_DESCRIPTION, null)
        price = json.optString(Constants.PARAM_PRICE, null)
        currency = json.optString(Constants.PARAM_CURRENCY, null)
        consumable = json.optInt(Constants.PARAM_CONSUMABLE, 0)
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; the two must change
     * together or values land in the wrong fields.
     */
    private constructor(parcel: Parcel) : this() {
        productId = parcel.readString()
        title = parcel.readString()
        description = parcel.readString()
        price = parcel.readString()
        currency = parcel.readString()
        consumable = parcel.readInt()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(productId)
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(price)
        dest.writeString(currency)
        dest.writeInt(consumable)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Product> {
            override fun createFromParcel(parcel: Parcel) = Product(parcel)
            override fun newArray(size: Int) = arrayOfNulls<Product>(size)
        }
    }
}
