/*
 * Lists the supported printer technologies with display labels.
 */
package com.dranomex.farmflowcalculator

/**
 * Each constant carries its display text.
 */
internal enum class PrinterTech(val label: String) {
    FDM("FDM"),
    RESIN("Resin / MSLA"),
}
