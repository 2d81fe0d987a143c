package com.dranomex.farmflowcalculator

import androidx.compose.runtime.MutableState

// Fetches NBP rates with a short status message; on failure the manual rates are kept.
internal suspend fun refreshRatesSimple(
    refreshing: MutableState<Boolean>,
    state: MutableState<CalculatorState>,
    fxStatus: MutableState<String>,
) {
    val r = runCatching { fetchNbpRates() }
    // Reset before branching, so the refresh flag never stays set after either outcome.
    refreshing.value = false
    r.onSuccess {
        // Only the rates change; other calculator inputs stay as they were.
        state.value = state.value.copy(fxRates = it)
        fxStatus.value = "Kursy NBP zaktualizowane."
    }
    r.onFailure { fxStatus.value = "Nie udało się pobrać NBP. Zostają ręczne kursy demo." }
}
