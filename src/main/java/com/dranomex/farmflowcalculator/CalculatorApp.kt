/*
 * Builds the calculator's single Compose screen: sections for printer, material, job, pricing and
 * currencies, a compute button, the result, premium purchase and ad privacy. All inputs live in
 * one CalculatorState held in a MutableState. Presets, chips and switches replace that state
 * through copy, and each NumberInput writes its parsed value through a NumberField's getter and
 * copy lambda. The result is computed only when the button is tapped, and it is kept together with
 * the currency it was priced in. AdsController and BillingController are created once and report
 * back through callbacks that set Compose state; a premium entitlement from billing turns ads off.
 */
package com.dranomex.farmflowcalculator

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.launch

/**
 * Binds one numeric input to the state: value reads the current number, and update returns a copy
 * of the state carrying the new number.
 */
private class NumberField(
    val label: String,
    val value: (CalculatorState) -> Double,
    val update: CalculatorState.(Double) -> CalculatorState,
)

/**
 * Each list feeds one section's inputs in order. The label is also the text that test actions such
 * as type:<label>=<value> find the field by, so renaming a label changes what those actions
 * address.
 */
private val printerFields = listOf(
    NumberField("Moc drukarki (W)", { it.printerPowerW }) { copy(printerPowerW = it) },
    NumberField("Cena drukarki", { it.printerPurchasePrice }) { copy(printerPurchasePrice = it) },
    NumberField("Żywotność drukarki (h)", { it.printerLifetimeH }) { copy(printerLifetimeH = it) },
    NumberField("Serwis za godzinę", { it.maintenancePerHour }) { copy(maintenancePerHour = it) },
    NumberField("Cena dyszy", { it.nozzleCost }) { copy(nozzleCost = it) },
    NumberField("Żywotność dyszy (h)", { it.nozzleLifetimeH }) { copy(nozzleLifetimeH = it) },
    NumberField("Cena płyty roboczej", { it.buildPlateCost }) { copy(buildPlateCost = it) },
    NumberField("Żywotność płyty (wydruki)", { it.buildPlateLifetimePrints }) { copy(buildPlateLifetimePrints = it) },
)

private val materialFields = listOf(
    NumberField("Cena opakowania materiału", { it.materialUnitPrice }) { copy(materialUnitPrice = it) },
    NumberField("Materiał w opakowaniu (g)", { it.materialUnitAmount }) { copy(materialUnitAmount = it) },
    NumberField("Materiał na stanie (g)", { it.materialCurrentAmount }) { copy(materialCurrentAmount = it) },
    NumberField("Gęstość (g/ml)", { it.materialDensity }) { copy(materialDensity = it) },
)

private val jobFields = listOf(
    NumberField("Zużycie filamentu (g)", { it.filamentUsedG }) { copy(filamentUsedG = it) },
    NumberField("Zużycie żywicy (ml)", { it.resinUsedMl }) { copy(resinUsedMl = it) },
    NumberField("Czas druku (min)", { it.durationMinutes }) { copy(durationMinutes = it) },
    NumberField("Sztuk z wydruku", { it.quantity }) { copy(quantity = it) },
    NumberField("Cena prądu za kWh", { it.electricityPricePerKwh }) { copy(electricityPricePerKwh = it) },
    NumberField("Stawka pracy za godzinę", { it.laborRatePerHour }) { copy(laborRatePerHour = it) },
    NumberField("Amortyzacja za godzinę (0 = z ceny)", { it.manualDepreciationPerHour }) { copy(manualDepreciationPerHour = it) },
    NumberField("Koszt przygotowania", { it.setupCost }) { copy(setupCost = it) },
    NumberField("Obróbka na sztukę", { it.postprocessingCost }) { copy(postprocessingCost = it) },
    NumberField("Kontrola jakości na sztukę", { it.qcCost }) { copy(qcCost = it) },
    NumberField("Pakowanie na sztukę", { it.packagingCost }) { copy(packagingCost = it) },
    NumberField("Koszty dodatkowe", { it.extraCost }) { copy(extraCost = it) },
    NumberField("Zużycie dyszy (0 = z żywotności)", { it.nozzleWearOverride }) { copy(nozzleWearOverride = it) },
    NumberField("Zużycie płyty (0 = z żywotności)", { it.buildPlateOverride }) { copy(buildPlateOverride = it) },
    NumberField("Koszt suszenia", { it.dryingCost }) { copy(dryingCost = it) },
)

private val pricingFields = listOf(
    NumberField("Marża minimalna (%)", { it.minMarginPct }) { copy(minMarginPct = it) },
    NumberField("Marża domyślna (%)", { it.defaultMarginPct }) { copy(defaultMarginPct = it) },
    NumberField("Marża katalogowa (%)", { it.catalogMarginPct }) { copy(catalogMarginPct = it) },
    NumberField("Marża własna (%)", { it.customMarginPct }) { copy(customMarginPct = it) },
    NumberField("VAT (%)", { it.vatPct }) { copy(vatPct = it) },
    NumberField("Koszty stałe miesięcznie", { it.monthlyFixedCosts }) { copy(monthlyFixedCosts = it) },
    NumberField("Prowizja marketplace (%)", { it.marketplaceFeePct }) { copy(marketplaceFeePct = it) },
)

/**
 * Rates are PLN per one unit of each currency and sit nested in fxRates, so each update copies
 * both the outer state and FxRates.
 */
private val rateFields = listOf(
    NumberField("Kurs EUR (PLN)", { it.fxRates.eurToPln }) { copy(fxRates = fxRates.copy(eurToPln = it)) },
    NumberField("Kurs USD (PLN)", { it.fxRates.usdToPln }) { copy(fxRates = fxRates.copy(usdToPln = it)) },
    NumberField("Kurs GBP (PLN)", { it.fxRates.gbpToPln }) { copy(fxRates = fxRates.copy(gbpToPln = it)) },
    NumberField("Kurs CZK (PLN)", { it.fxRates.czkToPln }) { copy(fxRates = fxRates.copy(czkToPln = it)) },
)

@Composable
internal fun CalculatorApp(activity: ComponentActivity) {
    // Kept as holders rather than delegated vars because NumberInput and refreshRatesDetailed are
    // handed the holders themselves.
    val state = remember { mutableStateOf(CalculatorState()) }
    val refreshing = remember { mutableStateOf(false) }
    val fxStatus = remember { mutableStateOf("Kursy ręczne. Możesz pobrać kursy NBP.") }
    // Keeps the last Breakdown with the quote currency it was computed in, so the heading and
    // money labels stay consistent if the currency chips change before the next tap. It is null
    // until the first compute, which hides the result section.
    var result by remember { mutableStateOf<Pair<Breakdown, MoneyCurrency>?>(null) }
    var adsState by remember { mutableStateOf(AdsUiState()) }
    var premium by remember { mutableStateOf(PremiumUiState()) }
    // Created once per composition; its callback replaces adsState so the ads section recomposes.
    val ads = remember { AdsController(activity) { adsState = it } }
    val billing = remember {
        BillingController(activity) {
            premium = it
            // Only true is ever passed from here: an entitlement turns ads off, and a later update
            // without it does not turn them back on.
            if (it.hasEntitlement) ads.setAdsRemoved(true)
        }
    }
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so consent and ad setup, billing start and the lifecycle observer are
    // registered once. The observer asks for an app-open ad on every ON_START. ObserverDisposable
    // receives the activity, the observer and the billing controller for when the effect leaves.
    DisposableEffect(Unit) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) ads.maybeShowAppOpenAd()
        }
        ads.requestConsentAndInitialize()
        billing.start()
        activity.lifecycle.addObserver(observer)
        ObserverDisposable(activity, observer, billing)
    }
    // Applies a state-to-state change to the current value, so every edit produces a new object
    // that recomposition sees.
    fun update(change: CalculatorState.() -> CalculatorState) {
        state.value = state.value.change()
    }
    // A snapshot for this pass's labels and chip selections; handlers go through update or
    // state.value so they act on the latest state.
    val s = state.value

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("FarmFlow Calculator", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Koszt i cena wydruku 3D", color = FarmColors.muted)
        Section("Drukarka: ${s.printerName}") {
            // Picking a preset stores its index and copies all its printer values, tech included,
            // in one update. The fields stay editable, and their text follows through
            // NumberInput's LaunchedEffect.
            Chips(printerPresets.map { it.name }, s.printerPreset) { i ->
                val p = printerPresets[i]
                update {
                    copy(
                        printerPreset = i, printerName = p.name, printerTech = p.tech, printerPowerW = p.powerW,
                        printerPurchasePrice = p.purchasePrice, printerLifetimeH = p.lifetimeH,
                        maintenancePerHour = p.maintenancePerHour, nozzleCost = p.nozzleCost,
                        nozzleLifetimeH = p.nozzleLifetimeH, buildPlateCost = p.buildPlateCost,
                        buildPlateLifetimePrints = p.buildPlateLifetimePrints,
                    )
                }
            }
            // Tech chips select by ordinal of PrinterTech.entries. Changing tech leaves
            // printerPreset as it is, so a preset chip can stay selected while the tech differs
            // from that preset.
            Chips(PrinterTech.entries.map { it.label }, s.printerTech.ordinal) { update { copy(printerTech = PrinterTech.entries[it]) } }
            printerFields.forEach { NumberInput(it, state) }
        }
        Section("Materiał: ${s.materialName} (${s.materialKind})") {
            // Same pattern as the printer presets, but besides numbers it also sets the name, the
            // kind and both switches.
            Chips(materialPresets.map { it.name }, s.materialPreset) { i ->
                val m = materialPresets[i]
                update {
                    copy(
                        materialPreset = i, materialName = m.name, materialKind = m.kind, materialUnitPrice = m.unitPrice,
                        materialUnitAmount = m.unitAmount, materialCurrentAmount = m.currentAmount,
                        materialDensity = m.density, materialAbrasive = m.abrasive, materialDrying = m.drying,
                    )
                }
            }
            materialFields.forEach { NumberInput(it, state) }
            // These switches feed the calculation: abrasive doubles the derived nozzle wear, and
            // drying adds the flat drying cost.
            SwitchRow("Materiał ścierny", s.materialAbrasive) { update { copy(materialAbrasive = it) } }
            SwitchRow("Wymaga suszenia", s.materialDrying) { update { copy(materialDrying = it) } }
        }
        Section("Zlecenie i koszty") { jobFields.forEach { NumberInput(it, state) } }
        Section("Ceny") {
            // Sets only the fee percentage and the index; typing a fee afterwards leaves the chip
            // selected.
            Chips(marketplacePresets.map { it.name }, s.marketplacePreset) {
                update { copy(marketplacePreset = it, marketplaceFeePct = marketplacePresets[it].feePct) }
            }
            pricingFields.forEach { NumberInput(it, state) }
        }
        Section("Waluty") {
            // One MoneyCurrency list drives both rows, so chip i maps back to entries[i]. Base is
            // the currency costs are typed in; quote is the currency results are shown in.
            Chips(MoneyCurrency.entries.map { "Koszty w $it" }, s.baseCurrency.ordinal) {
                update { copy(baseCurrency = MoneyCurrency.entries[it]) }
            }
            Chips(MoneyCurrency.entries.map { "Ceny w $it" }, s.quoteCurrency.ordinal) {
                update { copy(quoteCurrency = MoneyCurrency.entries[it]) }
            }
            rateFields.forEach { NumberInput(it, state) }
            // The flag is set before launching, so the button disables at once and a second tap
            // cannot start another refresh. The coroutine runs in the composition's scope and
            // receives the flag, state and status holders.
            OutlinedButton(
                enabled = !refreshing.value,
                onClick = {
                    refreshing.value = true
                    scope.launch { refreshRatesDetailed(refreshing, state, fxStatus) }
                },
            ) { Text("Odśwież kursy NBP") }
            Text(fxStatus.value, color = FarmColors.muted)
        }
        // Computes from state.value at tap time, and later edits do not change the shown result
        // until the next tap; the ads controller is told of each completed result.
        Button(
            onClick = {
                result = calculate(state.value) to state.value.quoteCurrency
                ads.onCompletedResultAction()
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Oblicz") }
        result?.let { (b, currency) -> Section("Wynik (${currency.name})") { Results(b, currency) } }
        Section("Premium bez reklam") {
            Text(
                if (premium.hasEntitlement) "Premium aktywne" else "Premium nieaktywne",
                color = if (premium.hasEntitlement) FarmColors.success else FarmColors.muted,
            )
            Text(premium.statusMessage)
            Text("Miesięcznie: ${premium.monthlyPrice}")
            // Purchase and restore are handed to BillingController; this section only reflects
            // what its callback last reported.
            Button(onClick = billing::buyMonthly) { Text("Kup miesięcznie") }
            Text("Dożywotnio: ${premium.lifetimePrice}")
            Button(onClick = billing::buyLifetime) { Text("Kup dożywotnio") }
            OutlinedButton(onClick = billing::restorePurchases) { Text("Przywróć zakupy") }
        }
        Section("Reklamy i prywatność") {
            Text(adsState.status)
            // The privacy button appears only while the ads state says privacy options are
            // required.
            if (adsState.privacyOptionsRequired) {
                OutlinedButton(onClick = ads::showPrivacyOptions) { Text("Ustawienia prywatności") }
            }
        }
    }
}

@Composable
private fun Results(b: Breakdown, currency: MoneyCurrency) {
    // Money gets two decimals and the currency code, so 0.9 in PLN shows as "0.90 PLN";
    // percentages get one decimal and counts print as integers.
    fun money(value: Double) = "%.2f %s".format(value, currency.name)
    listOf(
        "Materiał" to money(b.material),
        "Prąd" to money(b.electricity),
        "Praca" to money(b.labor),
        "Amortyzacja" to money(b.depreciation),
        "Serwis" to money(b.maintenance),
        "Przygotowanie" to money(b.setup),
        "Dodatkowe" to money(b.extra),
        "Dysza" to money(b.nozzle),
        "Płyta robocza" to money(b.buildPlate),
        "Suszenie" to money(b.drying),
        "Obróbka" to money(b.postprocessing),
        "Kontrola jakości" to money(b.qc),
        "Pakowanie" to money(b.packaging),
        "Koszt produkcji" to money(b.totalProduction),
        "Koszt całkowity" to money(b.total),
        "Koszt jednostkowy" to money(b.unitCost),
        "Cena minimalna" to money(b.minUnit),
        "Cena sugerowana" to money(b.suggestedUnit),
        "Cena katalogowa" to money(b.catalogUnit),
        "Cena własna" to money(b.customUnit),
        "Cena na marketplace" to money(b.marketplaceUnit),
        "Prowizja marketplace" to money(b.marketplaceFeeAmount),
        "VAT" to money(b.vatAmount),
        "Cena brutto" to money(b.grossUnit),
        "Marża" to "%.1f %%".format(b.marginPct),
        "Narzut" to "%.1f %%".format(b.markupPct),
        "Próg rentowności (szt./mies.)" to "${b.breakEvenUnits}",
        "Wydruki z materiału na stanie" to "${b.printsFromCurrent}",
        "Wydruki z pełnego opakowania" to "${b.printsFromFull}",
        "Zysk z pełnego opakowania" to money(b.profitPerFullUnit),
    ).forEach { (label, value) -> Text("$label: $value") }
}

/**
 * A rounded card with a bold gold title, its content stacked 8 dp apart; every section of the
 * screen uses it.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier.fillMaxWidth().background(FarmColors.surface, shape).border(1.dp, FarmColors.border, shape).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = FarmColors.gold, fontWeight = FontWeight.Bold)
        content()
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Chips(labels: List<String>, selected: Int, onPick: (Int) -> Unit) {
    // Single-choice row: only the chip whose index equals selected is marked, so an index outside
    // the list marks none. Taps report the index, and the caller decides what changes.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        labels.forEachIndexed { i, label ->
            FilterChip(selected = i == selected, onClick = { onPick(i) }, label = { Text(label) })
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is toggleable and the Switch has no handler of its own, so a tap anywhere
    // flips the value once and accessibility sees a single toggle.
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** Takes "1,05" as well as "1.05"; an entry that is no number is marked and the last good value stays. */
@Composable
private fun NumberInput(field: NumberField, state: MutableState<CalculatorState>) {
    // The model's number for this field. The typed text is kept apart from it, so an unfinished or
    // wrong entry can stay on screen without reaching the state.
    val value = field.value(state.value)
    // remember has no key, so the text lives as long as this input's place in the composition and
    // starts from the plain form: 42.0 shows as "42".
    var text by remember { mutableStateOf(fmtPlain(value)) }
    // When the model value changes from elsewhere, such as a preset, the text is rewritten unless
    // it already parses to that number, so a typed "1,2" stays as typed instead of becoming "1.2".
    LaunchedEffect(value) { if (parseNumber(text) != value) text = fmtPlain(value) }
    val wrong = parseNumber(text) == null
    // The text always takes the entry, but the state is written only when the entry parses,
    // through the field's copy lambda.
    OutlinedTextField(
        value = text,
        onValueChange = { entry ->
            text = entry
            parseNumber(entry)?.let { state.value = field.update(state.value, it) }
        },
        label = { Text(field.label) },
        isError = wrong,
        supportingText = if (wrong) ({ Text("Nieprawidłowa liczba") }) else null,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth(),
    )
}

/**
 * Trims and turns every comma into a dot before parsing: " 1,2 " gives 1.2, while an empty or
 * blank entry gives null.
 */
private fun parseNumber(text: String) = text.trim().replace(',', '.').toDoubleOrNull()
