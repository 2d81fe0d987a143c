/*
 * Bundles one named printer's technology, power, price, lifetime and wear-part cost figures.
 */
package com.dranomex.farmflowcalculator

/**
 * Nozzle lifetime is counted in hours, but build-plate lifetime in prints.
 */
internal data class PrinterPreset(
    val name: String,
    val tech: PrinterTech,
    val powerW: Double,
    val purchasePrice: Double,
    val lifetimeH: Double,
    val maintenancePerHour: Double,
    val nozzleCost: Double,
    val nozzleLifetimeH: Double,
    val buildPlateCost: Double,
    val buildPlateLifetimePrints: Double,
)
