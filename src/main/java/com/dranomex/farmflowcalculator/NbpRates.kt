/*
 * Fetches the current mid rates of the four supported currencies from NBP's JSON API on the IO
 * dispatcher and returns them as FxRates; it also formats numbers as plain text for input fields.
 */
package com.dranomex.farmflowcalculator

import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Reads NBP's table A of average rates. The API address is the system property nbp.api.url, read at
 * each call. Throws when the request fails or a rate is missing.
 */
internal suspend fun fetchNbpRates(): FxRates = withContext(Dispatchers.IO) {
    // Without the property the public API is used; the tests point it at a local server.
    val base = System.getProperty("nbp.api.url", "https://api.nbp.pl")
    val connection = URL("$base/api/exchangerates/tables/A?format=json").openConnection() as HttpURLConnection
    // Connecting and reading each give up after 10 s, which reaches the caller as an exception.
    connection.connectTimeout = 10_000
    connection.readTimeout = 10_000
    try {
        // The response is an array holding one table; only its rates array is read, and each entry
        // carries a code and a mid rate.
        val rates = JSONArray(connection.inputStream.bufferedReader().use { it.readText() })
            .getJSONObject(0).getJSONArray("rates")
        // associate keeps the last entry when a code repeats.
        val mids = (0 until rates.length()).map { rates.getJSONObject(it) }
            .associate { it.getString("code") to it.getDouble("mid") }
        fun mid(code: String) = mids[code] ?: error("NBP table has no $code rate")
        FxRates(eurToPln = mid("EUR"), usdToPln = mid("USD"), gbpToPln = mid("GBP"), czkToPln = mid("CZK"))
    } finally {
        // Runs on success and on every failure, so the connection is released either way.
        connection.disconnect()
    }
}

/** The number as plain text: no grouping, no exponent, no trailing zeros (42.0 gives "42"). */
internal fun fmtPlain(value: Double): String = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
