/*
 * Immutable named marketplace with a fee value; the data class supplies equality and copy.
 */
package com.dranomex.farmflowcalculator

internal data class MarketplacePreset(val name: String, val feePct: Double)
