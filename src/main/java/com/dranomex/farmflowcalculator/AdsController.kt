/*
 * Gates ads behind the privacy consent flow and a persisted ad-removal entitlement, then loads and
 * shows interstitial and app-open ads. requestConsentAndInitialize and showPrivacyOptions report
 * an AdsUiState through onState. When consent allows ads and they are not removed, they start the
 * ads SDK once, and the SDK then preloads one ad of each kind. onCompletedResultAction and
 * maybeShowAppOpenAd show a cached ad only when their frequency and cooldown rules pass; otherwise
 * they request a load. Each loader and show path rechecks canRequestAds and the removal flag, so
 * setAdsRemoved(true) stops further loads and shows.
 */
package com.dranomex.farmflowcalculator

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import androidx.activity.ComponentActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.util.Date

/**
 * Keeps at most one cached interstitial and one cached app-open ad. App-open loads are guarded by
 * an in-flight flag and the filled slot, interstitial loads only by the filled slot.
 */
class AdsController(
    private val activity: ComponentActivity,
    private val onState: (AdsUiState) -> Unit,
) {
    private val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
    /**
     * Stores the entitlement flag, the app-open counter and the last app-open show time, so these
     * survive restarts.
     */
    private val prefs: SharedPreferences = activity.getSharedPreferences("farmflow_calculator", Context.MODE_PRIVATE)
    private var appOpenAd: AppOpenAd? = null
    private var appOpenLoadTime: Long = 0L
    /**
     * Read once at construction; setAdsRemoved only persists true, so setting false affects this
     * instance alone.
     */
    private var adsRemoved = prefs.getBoolean("remove_ads_entitlement", false)
    private var mobileAdsStarted = false
    private var interstitialAd: InterstitialAd? = null
    /**
     * Elapsed-realtime millis of the last interstitial show; starting at 0 means the first
     * eligible action is held back only if the device booted under 90 s earlier.
     */
    private var lastInterstitialShownAt = 0L
    /**
     * Counts qualifying actions for this instance only; it is not persisted.
     */
    private var completedActionCount = 0
    private var isLoadingAppOpenAd = false
    /**
     * Set while an app-open ad is on screen, so maybeShowAppOpenAd returns before counting or
     * showing again.
     */
    private var isShowingFullScreenAd = false

    /**
     * Dropping the cached ads on true makes later show calls find nothing, and the loaders check
     * adsRemoved, so no new ads arrive.
     */
    fun setAdsRemoved(value: Boolean) {
        adsRemoved = value
        if (value) {
            interstitialAd = null
            appOpenAd = null
            prefs.edit().putBoolean("remove_ads_entitlement", true).apply()
        }
    }

    /**
     * Emits a blocked state first, then refreshes consent; both the success and failure paths set
     * canAds to consent and not removed, and start the SDK only when it is true.
     */
    fun requestConsentAndInitialize() {
        onState(AdsUiState(canRequestAds = false, status = "Sprawdzam zgody prywatno\u015bci."))
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                // The form is shown only if the consent status needs it; the callback fires either
                // way, with formError non-null on failure.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                    val canRequestAds = consentInformation.canRequestAds()
                    val canAds = canRequestAds && !adsRemoved
                    val privacyRequired = isPrivacyOptionsRequired()
                    // A form error still counts as ready when consent already allows ads; test-ID
                    // builds get their own message.
                    val status = when {
                        formError != null && canRequestAds ->
                            "Reklamy gotowe; formularz zg\u00f3d zwr\u00f3ci\u0142 ostrze\u017cenie."
                        formError == null && canRequestAds && BuildConfig.ADMOB_USING_TEST_IDS ->
                            "Reklamy testowe aktywne. Build produkcyjny u\u017cywa ID z local.properties."
                        formError == null && canRequestAds -> "Reklamy aktywne."
                        else -> "Reklamy czekaj\u0105 na zgod\u0119 u\u017cytkownika."
                    }
                    onState(
                        AdsUiState(
                            canRequestAds = canAds,
                            privacyOptionsRequired = privacyRequired,
                            status = if (adsRemoved) "Premium aktywne. Reklamy wylaczone." else status,
                        ),
                    )
                    if (canAds) startMobileAds()
                }
            },
            { _ ->
                val canRequestAds = consentInformation.canRequestAds()
                val canAds = canRequestAds && !adsRemoved
                onState(
                    AdsUiState(
                        canRequestAds = canAds,
                        privacyOptionsRequired = isPrivacyOptionsRequired(),
                        status = if (canRequestAds) {
                            "Reklamy aktywne na podstawie wcze\u015bniejszej zgody."
                        } else {
                            "Nie uda\u0142o si\u0119 od\u015bwie\u017cy\u0107 zg\u00f3d. Reklamy wstrzymane."
                        },
                    ),
                )
                if (canAds) startMobileAds()
            },
        )
    }

    /**
     * Recomputes the same state after the user edits their choices and may start the SDK if
     * consent now allows it; an already started SDK stays started, but the loaders and show paths
     * recheck canRequestAds.
     */
    fun showPrivacyOptions() {
        UserMessagingPlatform.showPrivacyOptionsForm(activity) { _ ->
            val canRequestAds = consentInformation.canRequestAds()
            val canAds = canRequestAds && !adsRemoved
            onState(
                AdsUiState(
                    canRequestAds = canAds,
                    privacyOptionsRequired = isPrivacyOptionsRequired(),
                    status = if (canRequestAds) {
                        "Ustawienia prywatno\u015bci zapisane. Reklamy aktywne."
                    } else {
                        "Reklamy wstrzymane po zmianie ustawie\u0144 prywatno\u015bci."
                    },
                ),
            )
            if (canAds) startMobileAds()
        }
    }

    /**
     * Shows an interstitial on every third counted action, at least 90 s after the last one.
     * Example: actions 1 and 2 only ensure a load; action 3 at 200 s shows; action 6 at 250 s is
     * skipped because 50 s is under 90 s, so the next chance is action 9.
     */
    fun onCompletedResultAction() {
        if (adsRemoved || !consentInformation.canRequestAds()) return
        completedActionCount += 1
        val now = SystemClock.elapsedRealtime()
        val isEveryThirdAction = completedActionCount % 3 == 0
        val cooldownDone = now - lastInterstitialShownAt >= 90_000
        val ad = interstitialAd
        // A missing ad triggers a load; a cached ad held back by the rules stays for a later
        // action.
        if (!isEveryThirdAction || !cooldownDone || ad == null) {
            if (ad == null) loadInterstitial()
            return
        }
        // Clearing the slot before showing lets loadInterstitial in the callbacks fetch the next
        // ad.
        interstitialAd = null
        lastInterstitialShownAt = now
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                loadInterstitial()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                loadInterstitial()
            }
        }
        ad.show(activity)
    }

    private fun startMobileAds() {
        // Keeps the several consent callbacks from each starting the SDK.
        if (mobileAdsStarted) return
        mobileAdsStarted = true
        val configuration = RequestConfiguration.Builder()
            .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE)
            .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE)
            .build()
        MobileAds.setRequestConfiguration(configuration)
        // Initialization runs on a background thread; its completion returns to the UI thread
        // before loading ads.
        Thread {
            MobileAds.initialize(activity) {
                activity.runOnUiThread {
                    // The entitlement may have been granted while initialization ran.
                    if (adsRemoved) return@runOnUiThread
                    loadInterstitial()
                    loadAppOpenAd()
                }
            }
        }.start()
    }

    private fun loadInterstitial() {
        // The unit ID is looked up by resource name at runtime.
        if (adsRemoved || !consentInformation.canRequestAds() || interstitialAd != null) return
        InterstitialAd.load(
            activity,
            activity.getString(
                activity.resources.getIdentifier(
                    "admob_interstitial_unit_id",
                    "string",
                    activity.packageName,
                ),
            ),
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    interstitialAd = null
                }
            },
        )
    }

    /**
     * Every call that passes the removal, consent and on-screen checks counts as an app open,
     * persisted across launches.
     */
    fun maybeShowAppOpenAd() {
        if (adsRemoved || !consentInformation.canRequestAds()) return
        if (isShowingFullScreenAd) return
        
        val appOpenCount = prefs.getInt("app_open_count", 0) + 1
        prefs.edit().putInt("app_open_count", appOpenCount).apply()
        
        val now = SystemClock.elapsedRealtime()
        val lastShown = prefs.getLong("last_app_open_shown", 0L)
        
        // The first two counted opens never show an ad. For example, count 3 with the last show
        // 150 s earlier proceeds. A last show ahead of now was saved before a reboot and is no cooldown.
        if (appOpenCount <= 2 || now - lastShown in 0L until 120000L) { // 2 min cooldown + 1st and 2nd load excluded
            loadAppOpenAd()
            return
        }
        
        val ad = appOpenAd
        // A cached ad older than four hours is dropped and reloaded. Example: loaded at wall time
        // T and checked at T+5 h, the difference is 18,000,000 ms, above 14,400,000, so it
        // reloads.
        if (ad == null || !wasAppOpenLoadTimeLessThanHoursAgo(4)) {
            appOpenAd = null
            loadAppOpenAd()
            return
        }
        
        // The slot is cleared and the show time persisted before show(), so a second call during
        // display is refused by the flag and the cooldown.
        appOpenAd = null
        isShowingFullScreenAd = true
        prefs.edit().putLong("last_app_open_shown", now).apply()
        
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                isShowingFullScreenAd = false
                loadAppOpenAd()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                isShowingFullScreenAd = false
                loadAppOpenAd()
            }
            
            override fun onAdShowedFullScreenContent() {
                isShowingFullScreenAd = true
            }
        }
        ad.show(activity)
    }

    private fun loadAppOpenAd() {
        // isLoadingAppOpenAd stops overlapping calls from issuing a second request while one is in
        // flight.
        if (adsRemoved || isLoadingAppOpenAd || appOpenAd != null || !consentInformation.canRequestAds()) {
            return
        }
        isLoadingAppOpenAd = true
        AppOpenAd.load(
            activity,
            activity.getString(
                activity.resources.getIdentifier(
                    "admob_app_open_unit_id",
                    "string",
                    activity.packageName,
                ),
            ),
            AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                    // Wall-clock time, unlike the elapsed-realtime cooldowns, compared by
                    // wasAppOpenLoadTimeLessThanHoursAgo.
                    appOpenLoadTime = Date().time
                    isLoadingAppOpenAd = false
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    appOpenAd = null
                    isLoadingAppOpenAd = false
                }
            },
        )
    }

    /**
     * With appOpenLoadTime still 0, the difference is the full epoch time, so it returns false.
     */
    private fun wasAppOpenLoadTimeLessThanHoursAgo(numHours: Long): Boolean {
        val dateDifference = Date().time - appOpenLoadTime
        val numMilliSecondsPerHour: Long = 3_600_000
        return dateDifference < numMilliSecondsPerHour * numHours
    }

    /**
     * Only REQUIRED gives true; every other status hides the privacy options entry.
     */
    private fun isPrivacyOptionsRequired(): Boolean {
        return consentInformation.privacyOptionsRequirementStatus ==
            ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
    }
}
