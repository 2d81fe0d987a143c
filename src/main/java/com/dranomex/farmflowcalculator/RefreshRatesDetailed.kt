package com.dranomex.farmflowcalculator

import androidx.compose.runtime.MutableState

// Fetches NBP rates and reports the fetched EUR/USD/GBP values; on failure the manual rates are kept.
internal suspend fun refreshRatesDetailed(
    refreshing: MutableState<Boolean>,
    state: MutableState<CalculatorState>,
    fxStatus: MutableState<String>,
) {
    // Any exception from the fetch becomes a failure result instead of leaving the coroutine.
    val r = runCatching { fetchNbpRates() }
    // Cleared before branching, so the flag resets after success and failure alike.
    refreshing.value = false
    r.onSuccess {
        state.value = state.value.copy(fxRates = it)
        fxStatus.value = "Kursy NBP zaktualizowane: EUR ${fmtPlain(it.eurToPln)}, USD ${fmtPlain(it.usdToPln)}, GBP ${fmtPlain(it.gbpToPln)}."
    }
    r.onFailure { fxStatus.value = "Nie udało się pobrać NBP. Zostają ręczne kursy demo." }
}
