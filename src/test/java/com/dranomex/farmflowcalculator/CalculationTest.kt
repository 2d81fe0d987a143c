/*
 * Checks calculate against figures worked out by hand from one fixed job, then varies that job one
 * aspect at a time: resin usage, overrides with abrasive and drying material, currency conversion
 * and the zero cases of the counts. Money comparisons allow an error of 1e-9 to absorb
 * floating-point rounding.
 */
package com.dranomex.farmflowcalculator

import org.junit.Assert.assertEquals
import org.junit.Test

class CalculationTest {
    // 100 g in 120 min (2 h) for 4 pieces; every figure below is worked out by hand from these inputs.
    private val job = CalculatorState(
        printerPowerW = 100.0, printerPurchasePrice = 3000.0, printerLifetimeH = 3000.0, maintenancePerHour = 0.5,
        nozzleCost = 40.0, nozzleLifetimeH = 200.0, buildPlateCost = 100.0, buildPlateLifetimePrints = 50.0,
        materialUnitPrice = 100.0, materialUnitAmount = 1000.0, materialCurrentAmount = 550.0, materialDensity = 1.2,
        materialAbrasive = false, materialDrying = false, filamentUsedG = 100.0, resinUsedMl = 50.0,
        durationMinutes = 120.0, quantity = 4.0, electricityPricePerKwh = 1.0, laborRatePerHour = 30.0,
        setupCost = 8.0, postprocessingCost = 1.0, qcCost = 0.5, packagingCost = 1.5, extraCost = 2.0, dryingCost = 5.0,
        minMarginPct = 20.0, defaultMarginPct = 50.0, catalogMarginPct = 60.0, customMarginPct = 75.0, vatPct = 23.0,
        marketplaceFeePct = 20.0, monthlyFixedCosts = 1000.0,
    )

    private fun assertNear(expected: Double, actual: Double) = assertEquals(expected, actual, 1e-9)

    @Test
    fun fdmRunCostsAndPrices() {
        // With fx 1 and 2 h: unit cost 97.6 / 4 = 24.4, suggested price 24.4 / 0.5 = 48.8 and
        // marketplace price 48.8 / 0.8 = 61.0. Profit is 24.4, so markup is 100 %, and a full 1000
        // g pack of ten runs earns 10 × 4 × 24.4 = 976.
        val b = calculate(job)
        listOf(
            10.0 to b.material, 0.2 to b.electricity, 60.0 to b.labor, 2.0 to b.depreciation, 1.0 to b.maintenance,
            8.0 to b.setup, 2.0 to b.extra, 0.4 to b.nozzle, 2.0 to b.buildPlate, 0.0 to b.drying,
            4.0 to b.postprocessing, 2.0 to b.qc, 6.0 to b.packaging, 85.6 to b.totalProduction, 97.6 to b.total,
            24.4 to b.unitCost, 30.5 to b.minUnit, 48.8 to b.suggestedUnit, 61.0 to b.catalogUnit, 97.6 to b.customUnit,
            61.0 to b.marketplaceUnit, 12.2 to b.marketplaceFeeAmount, 11.224 to b.vatAmount, 60.024 to b.grossUnit,
            50.0 to b.marginPct, 100.0 to b.markupPct, 976.0 to b.profitPerFullUnit,
        ).forEach { (expected, actual) -> assertNear(expected, actual) }
        // Break-even is ceil(1000 / 24.4) = ceil(40.98) = 41; current stock gives floor(550 / 100)
        // = 5 runs and a full pack 10.
        assertEquals(listOf(41, 5, 10), listOf(b.breakEvenUnits, b.printsFromCurrent, b.printsFromFull))
    }

    @Test
    fun resinUsesMillilitresTimesDensity() {
        // Filament is ignored: 50 ml × 1.2 g/ml = 60 g costs 60 / 1000 × 100 = 6, and the runs are
        // floor(550 / 60) = 9 and floor(1000 / 60) = 16.
        val b = calculate(job.copy(printerTech = PrinterTech.RESIN))
        assertNear(6.0, b.material)
        assertEquals(listOf(9, 16), listOf(b.printsFromCurrent, b.printsFromFull))
    }

    @Test
    fun overridesAbrasiveMaterialAndDrying() {
        // Overrides replace derived values. Depreciation becomes 5 per hour × 2 h = 10, while the
        // nozzle and plate overrides are per-run amounts, not scaled by hours, and abrasive
        // material does not double the nozzle override.
        val overridden = calculate(
            job.copy(manualDepreciationPerHour = 5.0, nozzleWearOverride = 3.0, buildPlateOverride = 1.0, materialAbrasive = true),
        )
        assertEquals(listOf(10.0, 3.0, 1.0), listOf(overridden.depreciation, overridden.nozzle, overridden.buildPlate))
        // Without an override, abrasive material doubles nozzle wear to 2 / 200 × 40 × 2 = 0.8,
        // and drying adds its flat 5.
        val abrasiveDried = calculate(job.copy(materialAbrasive = true, materialDrying = true))
        assertNear(0.8, abrasiveDried.nozzle)
        assertNear(5.0, abrasiveDried.drying)
    }

    @Test
    fun moneyFiguresAreConvertedFromBaseToQuoteCurrency() {
        val rates = FxRates(eurToPln = 4.0, usdToPln = 5.0)
        // PLN costs quoted in EUR at 4 PLN per EUR: 24.4 / 4 = 6.1. Break-even stays 41 because
        // fixed costs and profit scale by the same factor; EUR costs quoted in USD scale by 4 / 5.
        val eur = calculate(job.copy(fxRates = rates, quoteCurrency = MoneyCurrency.EUR))
        assertNear(6.1, eur.unitCost)
        assertEquals(41, eur.breakEvenUnits)
        assertNear(24.4 * 4 / 5, calculate(job.copy(fxRates = rates, baseCurrency = MoneyCurrency.EUR, quoteCurrency = MoneyCurrency.USD)).unitCost)
    }

    @Test
    fun countsStayZeroWithoutProfitOrMaterial() {
        // Zero margin leaves no profit, so break-even is 0 instead of a division; zero filament
        // gives 0 runs for the same reason.
        val b = calculate(job.copy(defaultMarginPct = 0.0, filamentUsedG = 0.0))
        assertEquals(listOf(0, 0, 0), listOf(b.breakEvenUnits, b.printsFromCurrent, b.printsFromFull))
    }
}
