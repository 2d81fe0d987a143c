/*
 * Fixed colour set shared as a single object. Values are ARGB, so the first byte sets opacity.
 */
package com.dranomex.farmflowcalculator

import androidx.compose.ui.graphics.Color

internal object FarmColors {
    val background = Color(0xFF0A0E14)
    /**
     * Alpha 0xB8 keeps this surface partly see-through.
     */
    val surface = Color(0xB8121824)
    val surfaceStrong = Color(0xFF111827)
    val surfaceSoft = Color(0x991A2232)
    val border = Color(0x24FFFFFF)
    val text = Color(0xFFF0F2F7)
    val muted = Color(0xFF93A0B6)
    val subtle = Color(0xFF647086)
    val gold = Color(0xFFF2B84A)
    /**
     * Same RGB as gold at alpha 0x33.
     */
    val goldSoft = Color(0x33F2B84A)
    val teal = Color(0xFF5BC7C2)
    val tealSoft = Color(0x335BC7C2)
    val success = Color(0xFF6DDC91)
    val danger = Color(0xFFFF7A8D)
}
