/*
 * Bundles the request for one payment so that it can be passed to the payment screen as a
 * Parcelable extra.
 */
package com.syleria.sdk.models

import android.os.Parcel
import android.os.Parcelable

class PaymentData(val clientId: String?, val cpOrderId: String?, val product: Product?, val developerPayload: String?) : Parcelable {

    /**
     * Reads back in writeToParcel's order. The product is nested as a Parcelable and needs
     * Product's class loader to be rebuilt.
     */
    private constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(),
            parcel.readParcelable(Product::class.java.classLoader), parcel.readString())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(clientId)
        dest.writeString(cpOrderId)
        dest.writeParcelable(product, flags)
        dest.writeString(developerPayload)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PaymentData> {
            override fun createFromParcel(parcel: Parcel) = PaymentData(parcel)
            override fun newArray(size: Int) = arrayOfNulls<PaymentData>(size)
        }
    }
}
