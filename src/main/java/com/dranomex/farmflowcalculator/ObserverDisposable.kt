/*
 * Cleanup handle returned to a Compose disposable effect. When the effect leaves composition or
 * restarts, it detaches the lifecycle observer from the activity and then ends the billing
 * controller.
 */
package com.dranomex.farmflowcalculator

import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

internal class ObserverDisposable(
    private val activity: ComponentActivity,
    private val observer: LifecycleEventObserver,
    private val billingController: BillingController,
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
        billingController.end()
    }
}
