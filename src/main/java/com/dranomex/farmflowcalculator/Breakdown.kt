/*
 * Immutable value holding one cost calculation: the cost components, production and overall
 * totals, per-unit price tiers, marketplace fee and VAT amounts, margin and markup percentages,
 * and whole-number counts. As a data class it gets value equality, copy and toString.
 */
package com.dranomex.farmflowcalculator

internal data class Breakdown(
    val material: Double,
    val electricity: Double,
    val labor: Double,
    val depreciation: Double,
    val maintenance: Double,
    val setup: Double,
    val extra: Double,
    val nozzle: Double,
    val buildPlate: Double,
    val drying: Double,
    val postprocessing: Double,
    val qc: Double,
    val packaging: Double,
    val totalProduction: Double,
    val total: Double,
    val unitCost: Double,
    val minUnit: Double,
    val suggestedUnit: Double,
    val catalogUnit: Double,
    val customUnit: Double,
    val marketplaceUnit: Double,
    val marketplaceFeeAmount: Double,
    val vatAmount: Double,
    val grossUnit: Double,
    val marginPct: Double,
    val markupPct: Double,
    val breakEvenUnits: Int,
    val printsFromCurrent: Int,
    val printsFromFull: Int,
    val profitPerFullUnit: Double,
)
