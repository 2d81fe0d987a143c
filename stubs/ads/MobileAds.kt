// Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no registry here serves: only the
// members that AdsController calls. Nothing is fetched; loads succeed and showing is written to the log.
package com.google.android.gms.ads

import android.content.Context
import android.util.Log

/**
 * In this stub, configuration tags are dropped and setRequestConfiguration does nothing, unlike
 * the real SDK, which applies them to later requests. Here initialize calls back at once rather
 * than after the SDK starts.
 */
open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
    open fun onAdShowedFullScreenContent() {}
}

/** A loaded stand-in ad: show() logs it, then reports it shown and dismissed. */
abstract class StubFullScreenAd(private val kind: String) {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    fun show(activity: android.app.Activity) {
        Log.i("AdsStub", "$kind ad shown")
        fullScreenContentCallback?.onAdShowedFullScreenContent()
        fullScreenContentCallback?.onAdDismissedFullScreenContent()
    }

    companion object {
        fun logLoad(kind: String, adUnitId: String) = Log.i("AdsStub", "$kind ad loaded: $adUnitId")
    }
}

class RequestConfiguration private constructor() {
    class Builder {
        fun setTagForChildDirectedTreatment(tag: Int) = this
        fun setTagForUnderAgeOfConsent(tag: Int) = this
        fun build() = RequestConfiguration()
    }

    companion object {
        const val TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0
        const val TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE = 0
    }
}

object MobileAds {
    fun setRequestConfiguration(configuration: RequestConfiguration) {}

    fun initialize(context: Context, onComplete: () -> Unit) {
        Log.i("AdsStub", "Mobile Ads initialized")
        onComplete()
    }
}
