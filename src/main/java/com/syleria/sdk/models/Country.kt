package com.syleria.sdk.models

import android.graphics.drawable.Drawable

/**
 * A row of the payment screen's country list: the ISO code that is stored, the name shown and
 * its flag.
 */
class Country(val code: String, val name: String, val drawable: Drawable?)
