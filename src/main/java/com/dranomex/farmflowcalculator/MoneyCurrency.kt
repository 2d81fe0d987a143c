/*
 * Fixed set of five currency codes, with PLN declared first.
 */
package com.dranomex.farmflowcalculator

internal enum class MoneyCurrency { PLN, EUR, USD, GBP, CZK }
