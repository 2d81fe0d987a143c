// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry here serves:
// only the members that AdsController calls. As in the EU, privacy options are required; the consent
// update succeeds, no form is needed and ads may be requested. Tests alone set the system property
// ump.stub.consent: "denied" (no consent given) or "error" (the update fails).
package com.google.android.ump

import android.app.Activity
import android.content.Context

/**
 * In this stub, the under-age tag is ignored and the privacy options form never appears; its
 * callback gets null at once. The real platform shows that form.
 */
class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters private constructor() {
    class Builder {
        fun setTagForUnderAgeOfConsent(underAge: Boolean) = this
        fun build() = ConsentRequestParameters()
    }
}

class ConsentInformation internal constructor() {
    enum class PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    private val outcome get() = System.getProperty("ump.stub.consent", "granted")

    val privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.REQUIRED

    fun canRequestAds() = outcome == "granted"

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: () -> Unit,
        onFailure: (FormError) -> Unit,
    ) = if (outcome == "error") onFailure(FormError(2, "Consent update failed")) else onSuccess()
}

object UserMessagingPlatform {
    private val consentInformation = ConsentInformation()

    fun getConsentInformation(context: Context) = consentInformation

    fun loadAndShowConsentFormIfRequired(activity: Activity, onDismissed: (FormError?) -> Unit) = onDismissed(null)

    fun showPrivacyOptionsForm(activity: Activity, onDismissed: (FormError?) -> Unit) = onDismissed(null)
}
