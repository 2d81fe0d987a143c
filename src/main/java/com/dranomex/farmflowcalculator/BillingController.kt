/*
 * Manages Google Play Billing for a remove-ads premium that can be bought as the
 * "remove_ads_monthly" subscription or the "remove_ads_lifetime" one-time product, and reports
 * progress as PremiumUiState values. Every change goes through publish, which replaces the shared
 * state and hands the new value to onState on the UI thread. start connects and, once setup
 * succeeds, loads prices and restores owned purchases. Purchase results come back through
 * onPurchasesUpdated, and processPurchases acknowledges and grants them. The entitlement flag is
 * cached in shared preferences, and the direct-download test build skips connecting, restoring and
 * buying.
 */
package com.dranomex.farmflowcalculator

import android.content.Context
import androidx.activity.ComponentActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * onState receives each published state on the UI thread, and the activity is also what
 * launchBillingFlow shows the payment sheet over.
 */
internal class BillingController(
    private val activity: ComponentActivity,
    private val onState: (PremiumUiState) -> Unit,
) : PurchasesUpdatedListener {
    private val prefs = activity.getSharedPreferences("farmflow_calculator", Context.MODE_PRIVATE)
    /**
     * The starting state comes from the cached flag, so a user who already bought premium sees it
     * active before Google Play answers. Prices keep their PremiumUiState defaults until
     * queryProductDetails fills them.
     */
    private var state = PremiumUiState(
        hasEntitlement = prefs.getBoolean("remove_ads_entitlement", false),
        statusMessage = if (prefs.getBoolean("remove_ads_entitlement", false)) {
            "Premium aktywne. Reklamy wylaczone."
        } else {
            "Sprawdzam zakupy Google Play."
        },
    )
    /**
     * Product details by product id, filled by queryProductDetailsFor; launchPurchase cannot open
     * the payment sheet for an id that is missing here.
     */
    private val productDetails = mutableMapOf<String, ProductDetails>()
    /**
     * The client reports purchase-flow results to this object through onPurchasesUpdated. Pending
     * one-time purchases are enabled, and automatic reconnection is why the disconnect handler
     * below only reports the loss.
     */
    private val billingClient = BillingClient.newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build(),
        )
        .enableAutoServiceReconnection()
        .build()

    /**
     * start must run before buying or restoring, because both return early while the client is not
     * ready.
     */
    fun start() {
        if (BuildConfig.DIRECT_DOWNLOAD_TEST_BUILD) {
            publish(
                state.copy(
                    billingReady = false,
                    statusMessage = "APK testowy z pobrania bez Google Play. Zakupy sprawdzimy w closed testing.",
                ),
            )
            return
        }
        publish(state.copy(statusMessage = "Lacze z Google Play Billing."))
        // Any Throwable from starting the connection is caught, and billing is only marked as not
        // ready.
        try {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // Both queries run asynchronously, and their callbacks can finish in either
                    // order.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        publish(state.copy(billingReady = true, statusMessage = "Google Play Billing gotowe."))
                        queryProductDetails()
                        restorePurchases()
                    } else {
                        publish(
                            state.copy(
                                billingReady = false,
                                statusMessage = "Nie mozna polaczyc z Google Play Billing.",
                            ),
                        )
                    }
                }

                override fun onBillingServiceDisconnected() {
                    publish(
                        state.copy(
                            billingReady = false,
                            statusMessage = "Google Play Billing rozlaczone. Sprobuje ponownie automatycznie.",
                        ),
                    )
                }
            })
        } catch (e: Throwable) {
            publish(state.copy(billingReady = false, statusMessage = "Google Play Billing niedostepne na tym urzadzeniu."))
        }
    }

    /**
     * endConnection is skipped when the client never became ready.
     */
    fun end() {
        if (billingClient.isReady) {
            billingClient.endConnection()
        }
    }

    fun buyMonthly() = launchPurchase("remove_ads_monthly")

    fun buyLifetime() = launchPurchase("remove_ads_lifetime")

    /**
     * restorePurchases also runs after a successful setup, so the stored flag is checked against
     * Google Play on each start.
     */
    fun restorePurchases() {
        if (BuildConfig.DIRECT_DOWNLOAD_TEST_BUILD) {
            publish(state.copy(statusMessage = "Zakupy sa dostepne dopiero w wersji instalowanej z Google Play."))
            return
        }
        queryOwnedPurchases()
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        when (billingResult.responseCode) {
            // allowClear is false, so a successful flow result with no purchased remove-ads
            // product, such as only a pending one, leaves the current entitlement unchanged.
            BillingClient.BillingResponseCode.OK -> processPurchases(purchases.orEmpty(), allowClear = false)
            BillingClient.BillingResponseCode.USER_CANCELED -> publish(state.copy(statusMessage = "Zakup anulowany."))
            else -> publish(state.copy(statusMessage = "Zakup nieudany: ${billingResult.debugMessage}"))
        }
    }

    private fun queryProductDetails() {
        // The subscription price is the first pricing phase of the first offer, shown with a
        // per-month suffix. If any step is missing, the previous monthlyPrice is kept.
        queryProductDetailsFor("remove_ads_monthly", BillingClient.ProductType.SUBS) { details ->
            val price = details.subscriptionOfferDetails
                ?.firstOrNull()
                ?.pricingPhases
                ?.pricingPhaseList
                ?.firstOrNull()
                ?.formattedPrice
            // state is read when the callback runs, not when the query starts, so changes
            // published in between are kept.
            publish(state.copy(monthlyPrice = price?.let { "$it / mies." } ?: state.monthlyPrice))
        }
        queryProductDetailsFor("remove_ads_lifetime", BillingClient.ProductType.INAPP) { details ->
            val price = details.oneTimePurchaseOfferDetailsList?.firstOrNull()?.formattedPrice
            // The lifetime price is the first one-time offer's formatted price, falling back to
            // the current value.
            publish(state.copy(lifetimePrice = price ?: state.lifetimePrice))
        }
    }

    private fun queryProductDetailsFor(
        productId: String,
        productType: String,
        onLoaded: (ProductDetails) -> Unit,
    ) {
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                listOf(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build(),
                ),
            )
            .build()
        // The callback can run off the UI thread, and publish moves only the onState call to the
        // UI thread.
        billingClient.queryProductDetailsAsync(params) { billingResult, result ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Every returned detail is cached, but only the first one reaches onLoaded. An
                // empty list calls nothing.
                result.productDetailsList.forEach { productDetails[it.productId] = it }
                result.productDetailsList.firstOrNull()?.let(onLoaded)
            } else {
                publish(
                    state.copy(
                        statusMessage = "Nie pobrano cen Google Play: ${billingResult.debugMessage}",
                    ),
                )
            }
        }
    }

    private fun queryOwnedPurchases() {
        if (!billingClient.isReady) {
            publish(state.copy(statusMessage = "Google Play Billing nie jest jeszcze gotowe."))
            return
        }
        // Both callbacks capture these locals, so the two answers are combined before finish
        // stores anything.
        var completed = 0
        var hasEntitlement = false
        // The entitlement is stored only after both the in-app and the subscription queries have answered.
        fun finish() {
            completed++
            if (completed == 2) {
                // persist is true here, so a missing purchase also writes false. A failed query
                // still counts as answered and adds nothing. For example, INAPP OK with a
                // purchased lifetime product plus a SUBS error gives true, and two errors give
                // false.
                updateEntitlement(
                    active = hasEntitlement,
                    status = if (hasEntitlement) "Premium aktywne. Reklamy wylaczone." else "Brak aktywnego zakupu Premium.",
                    persist = true,
                )
            }
        }

        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
        ) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // processPurchases may publish an active entitlement and acknowledge it early. The
                // combined result from finish comes later.
                processPurchases(purchases, allowClear = false)
                // Only a purchased remove-ads product counts here, never a pending one, and the
                // flag only ever turns on across the two callbacks.
                hasEntitlement = hasEntitlement || purchases.any { isRemoveAdsPurchase(it) && it.purchaseState == Purchase.PurchaseState.PURCHASED }
            }
            finish()
        }
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
        ) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                processPurchases(purchases, allowClear = false)
                hasEntitlement = hasEntitlement || purchases.any { isRemoveAdsPurchase(it) && it.purchaseState == Purchase.PurchaseState.PURCHASED }
            }
            finish()
        }
    }

    private fun launchPurchase(productId: String) {
        if (BuildConfig.DIRECT_DOWNLOAD_TEST_BUILD) {
            publish(
                state.copy(
                    statusMessage = "Ten APK jest do testu kalkulatora. Zakupy beda aktywne w wersji z Google Play.",
                ),
            )
            return
        }
        if (!billingClient.isReady) {
            publish(state.copy(statusMessage = "Google Play Billing nie jest jeszcze gotowe."))
            return
        }
        val details = productDetails[productId]
        // A missing detail starts a new load, and the user has to tap again once it arrives.
        if (details == null) {
            queryProductDetails()
            publish(state.copy(statusMessage = "Pobieram produkt z Google Play. Sprobuj ponownie za chwile."))
            return
        }
        // Each product uses the token of its first offer. A null or blank token is not set on the
        // params.
        val offerToken = when (productId) {
            "remove_ads_monthly" -> details.subscriptionOfferDetails?.firstOrNull()?.offerToken
            "remove_ads_lifetime" -> details.oneTimePurchaseOfferDetailsList?.firstOrNull()?.offerToken
            else -> null
        }
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
            .apply {
                if (!offerToken.isNullOrBlank()) {
                    setOfferToken(offerToken)
                }
            }
            .build()
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
            .build()
        // This result only says whether the sheet opened. The purchase outcome arrives later in
        // onPurchasesUpdated.
        val launchResult = billingClient.launchBillingFlow(activity, flowParams)
        if (launchResult.responseCode != BillingClient.BillingResponseCode.OK) {
            publish(state.copy(statusMessage = "Nie uruchomiono platnosci: ${launchResult.debugMessage}"))
        }
    }

    private fun processPurchases(purchases: List<Purchase>, allowClear: Boolean) {
        val relevant = purchases.filter(::isRemoveAdsPurchase)
        // Purchased remove-ads items not yet acknowledged are acknowledged, and the result
        // callback is ignored. Pending ones wait until they turn purchased.
        relevant
            .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged }
            .forEach { purchase ->
                billingClient.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build(),
                ) {}
            }
        // A pending purchase does not count as active. Because persist equals active, this path
        // only ever stores true. A stored false comes from queryOwnedPurchases.
        val active = relevant.any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        // Every call in this class passes allowClear = false, so only an active result is
        // published here.
        if (active || allowClear) {
            updateEntitlement(
                active = active,
                status = if (active) "Premium aktywne. Reklamy wylaczone." else "Brak aktywnego zakupu Premium.",
                persist = active,
            )
        }
    }

    private fun isRemoveAdsPurchase(purchase: Purchase): Boolean =
        purchase.products.any { it == "remove_ads_monthly" || it == "remove_ads_lifetime" }

    private fun updateEntitlement(active: Boolean, status: String, persist: Boolean) {
        if (persist) {
            // apply writes the flag asynchronously, and the new state is published without waiting
            // for it.
            prefs.edit().putBoolean("remove_ads_entitlement", active).apply()
        }
        publish(state.copy(hasEntitlement = active, statusMessage = status))
    }

    private fun publish(next: PremiumUiState) {
        // state changes at once on the calling thread, while onState gets this snapshot later on
        // the UI thread.
        state = next
        activity.runOnUiThread { onState(next) }
    }
}
