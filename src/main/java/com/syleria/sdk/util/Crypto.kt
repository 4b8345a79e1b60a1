/*
 * Needs no server state: the key depends only on the device clock, so every call within one clock
 * hour computes the same value.
 */
package com.syleria.sdk.util

import java.security.MessageDigest

/**
 * The APIKEY header: a SHA-256 of APIKEY_SALT and the current hour since the epoch, so a key is
 * good for one clock hour. Near either end of the hour the server's clock may already be in
 * another hour, which is why the error listeners retry a 401 there.
 */
object Crypto {
    private const val HOUR_MILLIS = 3600000L

    /**
     * The time into the current hour, in milliseconds.
     */
    val offsetInMillis: Long
        get() = System.currentTimeMillis() % HOUR_MILLIS

    fun getApikey(): String {
        // For example, at 7,250,000 ms since the epoch, hour is 2 and offsetInMillis is 50,000.
        val hour = System.currentTimeMillis() / HOUR_MILLIS
        val digest = MessageDigest.getInstance("SHA-256").digest((Constants.APIKEY_SALT + hour).toByteArray())
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
