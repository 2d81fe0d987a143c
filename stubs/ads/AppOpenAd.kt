// Stand-in for Google Mobile Ads' app-open ad: see MobileAds.kt.
package com.google.android.gms.ads.appopen

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.StubFullScreenAd

/**
 * In this stub, load always succeeds at once, unlike the real SDK, which fetches the ad and may
 * fail.
 */
class AppOpenAd private constructor() : StubFullScreenAd("App-open") {
    abstract class AppOpenAdLoadCallback {
        open fun onAdLoaded(ad: AppOpenAd) {}
        open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) {
            logLoad("App-open", adUnitId)
            callback.onAdLoaded(AppOpenAd())
        }
    }
}
