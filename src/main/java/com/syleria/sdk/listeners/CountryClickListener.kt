/*
 * Called with the adapter position of the country row the user tapped.
 */
package com.syleria.sdk.listeners

interface CountryClickListener {
    fun onCountryClick(position: Int)
}
