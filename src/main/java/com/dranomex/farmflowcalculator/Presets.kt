/*
 * Built-in presets behind the chip rows of CalculatorApp. The chips show them in list order and
 * store the tapped index, and picking one copies its values into CalculatorState, where they stay
 * editable.
 */
package com.dranomex.farmflowcalculator

internal val printerPresets = listOf(
    PrinterPreset("FDM CoreXY", PrinterTech.FDM, 150.0, 3500.0, 6000.0, 0.4, 45.0, 500.0, 180.0, 1000.0),
    PrinterPreset("FDM i3", PrinterTech.FDM, 110.0, 1300.0, 4000.0, 0.3, 15.0, 300.0, 90.0, 600.0),
    PrinterPreset("Resin MSLA 8K", PrinterTech.RESIN, 60.0, 1900.0, 3000.0, 0.6, 0.0, 1000.0, 45.0, 150.0),
)

internal val materialPresets = listOf(
    MaterialPreset("PLA", "filament", 79.0, 1000.0, 1000.0, 1.24, abrasive = false, drying = false),
    MaterialPreset("PETG", "filament", 89.0, 1000.0, 1000.0, 1.27, abrasive = false, drying = true),
    MaterialPreset("PA-CF", "filament", 249.0, 1000.0, 750.0, 1.12, abrasive = true, drying = true),
    MaterialPreset("Żywica standard", "żywica", 139.0, 1000.0, 1000.0, 1.1, abrasive = false, drying = false),
)

/**
 * The fee percentages are copied into marketplaceFeePct; direct sale is 0, so its marketplace
 * price equals the suggested price.
 */
internal val marketplacePresets = listOf(
    MarketplacePreset("Sprzedaż bezpośrednia", 0.0),
    MarketplacePreset("Marketplace ogólny", 12.0),
    MarketplacePreset("Platforma rękodzieła", 6.5),
)
