// Stand-in for Google Mobile Ads' interstitial ad: see MobileAds.kt.
package com.google.android.gms.ads.interstitial

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.StubFullScreenAd

/**
 * In this stub, load always calls onAdLoaded at once, unlike the real SDK, which fetches the ad
 * and may fail.
 */
class InterstitialAd private constructor() : StubFullScreenAd("Interstitial") {
    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
            logLoad("Interstitial", adUnitId)
            callback.onAdLoaded(InterstitialAd())
        }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
