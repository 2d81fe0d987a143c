/*
 * Immutable snapshot of consent and ad status that AdsController sends to the UI.
 */
package com.dranomex.farmflowcalculator

data class AdsUiState(
    val canRequestAds: Boolean = false,
    val privacyOptionsRequired: Boolean = false,
    val status: String = "Przygotowuj\u0119 zgody prywatno\u015bci i reklamy.",
)
