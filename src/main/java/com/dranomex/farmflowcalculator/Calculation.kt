/*
 * Turns one CalculatorState into a Breakdown of costs, prices and counts for one print run. Every
 * money input is multiplied by a single factor fx, so all figures come out in the quote currency.
 * Per-run costs add up to the production cost, and per-piece finishing costs are added on top for
 * the total. Dividing the total by quantity gives the unit cost. All selling prices derive from
 * that unit cost through margin percentages, and the material counts come from wholeRuns.
 */
package com.dranomex.farmflowcalculator

import kotlin.math.ceil
import kotlin.math.floor

/**
 * Costs and prices of one print run that yields `quantity` pieces. Money inputs are in baseCurrency;
 * every money figure of the result is in quoteCurrency.
 */
internal fun calculate(s: CalculatorState): Breakdown {
    // Rate of one base unit in quote units, both taken through PLN; with eurToPln = 4, PLN costs
    // quoted in EUR get fx = 1 / 4, so a unit cost of 24.4 becomes 6.1.
    val fx = s.fxRates.toPln(s.baseCurrency) / s.fxRates.toPln(s.quoteCurrency)
    // Minutes become hours for every time-based cost: 120 min gives 2 h.
    val hours = s.durationMinutes / 60
    // Material amounts are grams; resin is used in millilitres.
    val used = if (s.printerTech == PrinterTech.FDM) s.filamentUsedG else s.resinUsedMl * s.materialDensity
    // Share of the pack used times the pack price: 100 g of a 1000 g pack at 100 costs 10.
    val material = used / s.materialUnitAmount * s.materialUnitPrice * fx
    // Watts over 1000 give kW, so 100 W for 2 h at 1 per kWh costs 0.2.
    val electricity = s.printerPowerW / 1000 * hours * s.electricityPricePerKwh * fx
    val labor = hours * s.laborRatePerHour * fx
    // A positive manual rate wins; otherwise purchase price is spread over lifetime hours, e.g.
    // 3000 / 3000 h = 1 per hour.
    val depreciationPerHour =
        if (s.manualDepreciationPerHour > 0) s.manualDepreciationPerHour else s.printerPurchasePrice / s.printerLifetimeH
    val depreciation = hours * depreciationPerHour * fx
    val maintenance = hours * s.maintenancePerHour * fx
    val setup = s.setupCost * fx
    val extra = s.extraCost * fx
    // A positive override is taken as the whole-run wear, not scaled by hours or abrasiveness;
    // otherwise wear is 2 h / 200 h × 40 = 0.4, doubled to 0.8 for abrasive material.
    val nozzle = fx * if (s.nozzleWearOverride > 0) {
        s.nozzleWearOverride
    } else {
        hours / s.nozzleLifetimeH * s.nozzleCost * (if (s.materialAbrasive) 2 else 1)
    }
    // Plate wear is per run, not per hour: 100 / 50 prints = 2 unless a positive override replaces
    // it.
    val buildPlate = fx * if (s.buildPlateOverride > 0) s.buildPlateOverride else s.buildPlateCost / s.buildPlateLifetimePrints
    // Drying is a flat per-run cost charged only when the material needs it.
    val drying = if (s.materialDrying) s.dryingCost * fx else 0.0
    // These three are per piece, so they scale with quantity: 1.0 × 4 pieces = 4.
    val postprocessing = s.postprocessingCost * s.quantity * fx
    val qc = s.qcCost * s.quantity * fx
    val packaging = s.packagingCost * s.quantity * fx
    // Production cost covers the run itself; per-piece finishing is added only in the total.
    val totalProduction =
        material + electricity + labor + depreciation + maintenance + setup + extra + nozzle + buildPlate + drying
    val total = totalProduction + postprocessing + qc + packaging
    val unitCost = total / s.quantity
    // Margin is a share of the selling price, not a markup on cost: 50 % turns 24.4 into 24.4 /
    // 0.5 = 48.8.
    fun price(marginPct: Double) = unitCost / (1 - marginPct / 100)
    val suggestedUnit = price(s.defaultMarginPct)
    // Grossed up so that after the fee is taken the seller still nets the suggested price: 48.8 /
    // 0.8 = 61.0, fee 12.2.
    val marketplaceUnit = suggestedUnit / (1 - s.marketplaceFeePct / 100)
    // VAT is charged on the suggested net price: 48.8 × 23 % = 11.224.
    val vatAmount = suggestedUnit * s.vatPct / 100
    val profit = suggestedUnit - unitCost
    // Runs one full pack covers, reused for the profit per pack below.
    val printsFromFull = wholeRuns(s.materialUnitAmount, used)
    return Breakdown(
        material, electricity, labor, depreciation, maintenance, setup, extra, nozzle, buildPlate, drying,
        postprocessing, qc, packaging, totalProduction, total, unitCost,
        minUnit = price(s.minMarginPct),
        suggestedUnit = suggestedUnit,
        catalogUnit = price(s.catalogMarginPct),
        customUnit = price(s.customMarginPct),
        marketplaceUnit = marketplaceUnit,
        marketplaceFeeAmount = marketplaceUnit - suggestedUnit,
        vatAmount = vatAmount,
        grossUnit = suggestedUnit + vatAmount,
        marginPct = profit / suggestedUnit * 100,
        markupPct = profit / unitCost * 100,
        breakEvenUnits = if (profit > 0) ceil(s.monthlyFixedCosts * fx / profit).toInt().coerceAtLeast(0) else 0,
        printsFromCurrent = wholeRuns(s.materialCurrentAmount, used),
        printsFromFull = printsFromFull,
        profitPerFullUnit = printsFromFull * s.quantity * profit,
    )
}

/**
 * Only completed runs count: floor(550 / 100) = 5; zero or negative usage gives 0 rather than a
 * division.
 */
private fun wholeRuns(amount: Double, usedPerRun: Double) =
    if (usedPerRun > 0) floor(amount / usedPerRun).toInt().coerceAtLeast(0) else 0
