/*
 * Per-currency rates against PLN. Defaults apply unless the constructor or copy overrides them.
 */
package com.dranomex.farmflowcalculator

internal data class FxRates(
    val eurToPln: Double = 4.28,
    val usdToPln: Double = 3.94,
    val gbpToPln: Double = 5.05,
    val czkToPln: Double = 0.17,
) {
    /**
     * Returns the stored rate for the currency, or 1.0 for PLN itself.
     */
    fun toPln(currency: MoneyCurrency): Double = when (currency) {
        MoneyCurrency.PLN -> 1.0
        MoneyCurrency.EUR -> eurToPln
        MoneyCurrency.USD -> usdToPln
        MoneyCurrency.GBP -> gbpToPln
        MoneyCurrency.CZK -> czkToPln
    }
}
