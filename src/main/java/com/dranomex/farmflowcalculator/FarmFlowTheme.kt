/*
 * Applies the app's dark Material 3 color scheme, mapping each role to a FarmColors color, so
 * Material components such as buttons, chips, switches and text fields take on the palette without
 * colors of their own.
 */
package com.dranomex.farmflowcalculator

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

@Composable
internal fun FarmFlowTheme(content: @Composable () -> Unit) {
    // Only the listed roles are set, and the rest keep darkColorScheme's defaults; the error role
    // colors fields marked isError, as NumberInput does.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = FarmColors.gold,
            onPrimary = FarmColors.background,
            secondary = FarmColors.teal,
            onSecondary = FarmColors.background,
            secondaryContainer = FarmColors.goldSoft,
            onSecondaryContainer = FarmColors.text,
            background = FarmColors.background,
            onBackground = FarmColors.text,
            surface = FarmColors.surfaceStrong,
            onSurface = FarmColors.text,
            surfaceVariant = FarmColors.surfaceSoft,
            onSurfaceVariant = FarmColors.muted,
            outline = FarmColors.subtle,
            outlineVariant = FarmColors.border,
            error = FarmColors.danger,
        ),
        content = content,
    )
}
