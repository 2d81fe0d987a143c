/*
 * Holds immutable display state for the premium purchase screen.
 */
package com.dranomex.farmflowcalculator

/**
 * Defaults start with billing not ready, no entitlement and preformatted Polish price text.
 */
internal data class PremiumUiState(
    val billingReady: Boolean = false,
    val hasEntitlement: Boolean = false,
    val monthlyPrice: String = "4,99 PLN / mies.",
    val lifetimePrice: String = "99,00 PLN jednorazowo",
    val statusMessage: String = "Sprawdzam zakupy Google Play.",
)
