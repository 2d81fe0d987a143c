/*
 * Immutable record of a named material: its kind, unit pricing, current amount, density, and
 * abrasive and drying flags.
 */
package com.dranomex.farmflowcalculator

internal data class MaterialPreset(
    val name: String,
    val kind: String,
    val unitPrice: Double,
    val unitAmount: Double,
    val currentAmount: Double,
    val density: Double,
    val abrasive: Boolean,
    val drying: Boolean,
)
