/*
 * View holder for one country row: bindCountry fills the name and flag. A tap passes the row's
 * adapter position to the optional listener.
 */
package com.syleria.sdk.viewholders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.syleria.sdk.R
import com.syleria.sdk.listeners.CountryClickListener
import com.syleria.sdk.models.Country

class CountryViewHolder(itemView: View, private val clickListener: CountryClickListener?): RecyclerView.ViewHolder(itemView) {
    private var nameView: TextView = itemView.findViewById(R.id.tv_name_country)
    private var flagView: ImageView = itemView.findViewById(R.id.iv_flag_country)

    init {
        itemView.setOnClickListener {
            clickListener?.let {
                // adapterPosition is NO_POSITION while the item is being removed or the layout is
                // pending, so such taps are ignored.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onCountryClick(position)
                }
            }
        }
    }

    fun bindCountry(country: Country) {
        nameView.text = country.name
        flagView.setImageDrawable(country.drawable)
    }
}
