/*
 * Two compile-time flags; being const, their values are inlined wherever they are read.
 */
package com.dranomex.farmflowcalculator

/**
 * Build flags: this build uses Google's test ad units and is the Play build, so billing runs.
 */
internal object BuildConfig {
    const val ADMOB_USING_TEST_IDS = true
    const val DIRECT_DOWNLOAD_TEST_BUILD = false
}
