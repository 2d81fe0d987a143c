/*
 * Drives MainActivity under Robolectric through the same act helper as AppStart and checks what
 * the screen shows. Expected figures are computed with calculate itself, so these tests check the
 * wiring from fields and chips to the state and the formatted result rather than the arithmetic.
 * Ads and billing are observed through their status texts and the AdsStub log. Time-based ad rules
 * are reached by advancing Robolectric's clock, and system properties set by a test are cleared in
 * finally blocks.
 */
package com.dranomex.farmflowcalculator

import android.content.Context
import android.os.SystemClock
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** What a user does with the app: MainActivity started, fields typed, controls tapped. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Polls for up to 15 s until some node has the text; waitUntil throws on timeout, failing the
     * test.
     */
    private fun shows(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Moves only Robolectric's clock, and does so instantly; nothing sleeps.
     */
    private fun passes(seconds: Long) = ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds))

    private fun field(label: String, value: String) = rule.onNodeWithText(label).assert(hasText(value))

    /**
     * Counts log lines of the exact form "<kind> ad shown", such as "Interstitial ad shown", over
     * the whole test so far.
     */
    private fun adsShown(kind: String) = ShadowLog.getLogsForTag("AdsStub").count { it.msg == "$kind ad shown" }

    /**
     * Advances past the interstitial cooldown, then computes three times, the count on which an
     * interstitial appears.
     */
    private fun computeThreeTimesAfterCooldown() {
        passes(90)
        repeat(3) { rule.act("tap:Oblicz") }
    }

    @Test
    fun pricesTypedJobAndKeepsLastGoodValueOfWrongEntry() {
        shows("FarmFlow Calculator")
        rule.act("type:Zużycie filamentu (g)=120")
        rule.act("type:Czas druku (min)=300")
        rule.act("type:Sztuk z wydruku=4")
        // The comma form must parse; 300 min is 5 h at 1.2 per kWh.
        rule.act("type:Cena prądu za kWh=1,2")
        // An empty entry is not a number, so the field is marked and setup keeps its default,
        // which the result line shows as 8.00.
        rule.act("type:Koszt przygotowania=")
        shows("Nieprawidłowa liczba")
        rule.act("tap:Oblicz")
        val b = calculate(CalculatorState(filamentUsedG = 120.0, durationMinutes = 300.0, quantity = 4.0, electricityPricePerKwh = 1.2))
        shows("Prąd: 0.90 PLN")
        shows("Przygotowanie: 8.00 PLN")
        shows("Koszt jednostkowy: %.2f PLN".format(b.unitCost))
        shows("Cena brutto: %.2f PLN".format(b.grossUnit))
    }

    @Test
    fun printerPresetFillsFieldsThatStayEditable() {
        // The preset must fill the power field with 60 and select the Resin / MSLA tech chip, and
        // the 200 typed afterwards must reach the calculation.
        rule.act("tap:Resin MSLA 8K")
        field("Moc drukarki (W)", "60")
        rule.onNodeWithText("Resin / MSLA").assertIsSelected()
        rule.act("type:Moc drukarki (W)=200")
        rule.act("tap:Oblicz")
        shows("Prąd: 1.00 PLN")
    }

    @Test
    fun materialPresetFillsFields() {
        // PA-CF is abrasive and needs drying, so the switch turns on and the drying cost shows up
        // in the result.
        rule.act("tap:PA-CF")
        field("Cena opakowania materiału", "249")
        rule.onNodeWithText("Materiał ścierny").assertIsOn()
        rule.act("tap:Oblicz")
        shows("Suszenie: 2.00 PLN")
    }

    @Test
    fun marketplacePresetFillsFee() {
        // Direct sale has a 0 % fee, so the fee line reads 0.00.
        rule.act("tap:Sprzedaż bezpośrednia")
        field("Prowizja marketplace (%)", "0")
        rule.act("tap:Oblicz")
        shows("Prowizja marketplace: 0.00 PLN")
    }

    @Test
    fun quotesInAnotherCurrencyAtTheManualRate() {
        // Only the quote currency changes, and costs stay in PLN, so the unit cost is the default
        // one divided by the typed rate 5.
        rule.act("tap:Ceny w EUR")
        rule.act("type:Kurs EUR (PLN)=5")
        rule.act("tap:Oblicz")
        shows("Koszt jednostkowy: %.2f EUR".format(calculate(CalculatorState()).unitCost / 5))
    }

    @Test
    fun refreshesRatesFromNbpAndKeepsManualRatesOnFailure() {
        // The port comes from a socket that is closed at once and has no listener, so the request
        // fails and the manual 4.28 rate must stay.
        System.setProperty("nbp.api.url", "http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}")
        rule.act("tap:Odśwież kursy NBP")
        shows("Nie udało się pobrać NBP. Zostają ręczne kursy demo.")
        field("Kurs EUR (PLN)", "4.28")
        val java = "${System.getProperty("java.home")}/bin/java"
        // Starts a stub NBP server in a separate JVM; port 0 lets it pick a free port, and its
        // first output line carries the address after " on ".
        val server = ProcessBuilder(java, "stubs/nbp/NbpServer.java", "0", "EUR=4.25", "USD=3.91", "GBP=5.02", "CZK=0.171").start()
        try {
            System.setProperty("nbp.api.url", server.inputStream.bufferedReader().readLine().substringAfter(" on "))
            rule.act("tap:Odśwież kursy NBP")
            shows("Kursy NBP zaktualizowane: EUR 4.25, USD 3.91, GBP 5.02.")
            field("Kurs EUR (PLN)", "4.25")
        } finally {
            // Stopping the server and clearing the property keep later tests on the default
            // address.
            server.destroy()
            System.clearProperty("nbp.api.url")
        }
    }

    @Test
    fun buyShowsBillingStatusAndGrantsNothing() {
        // Billing cannot connect here, so a purchase attempt only reports the failure and grants
        // no premium.
        shows("Nie mozna polaczyc z Google Play Billing.")
        rule.act("tap:Kup dożywotnio")
        shows("Nie pobrano cen Google Play: Service connection is disconnected.")
        shows("Premium nieaktywne")
    }

    @Test
    fun restoreShowsBillingStatusAndGrantsNothing() {
        rule.act("tap:Przywróć zakupy")
        shows("Brak aktywnego zakupu Premium.")
        shows("Premium nieaktywne")
    }

    @Test
    fun onlyPurchasedUpdateGrantsPremiumWhichRemovesAdsFromNextStart() {
        // Feeds BillingController crafted updates: a cancel, then a purchase whose JSON
        // purchaseState 4 the billing library reads as pending, then 0, read as purchased. Only
        // the last may grant premium and save the entitlement flag.
        val states = mutableListOf<PremiumUiState>()
        val billing = BillingController(rule.activity) { states += it }
        val prefs = rule.activity.getSharedPreferences("farmflow_calculator", Context.MODE_PRIVATE)
        fun update(code: Int, purchaseState: Int) = billing.onPurchasesUpdated(
            BillingResult.newBuilder().setResponseCode(code).build(),
            mutableListOf(Purchase("""{"productId":"remove_ads_lifetime","purchaseState":$purchaseState,"purchaseToken":"t"}""", "")),
        )
        update(BillingResponseCode.USER_CANCELED, 0)
        assertEquals("Zakup anulowany.", states.last().statusMessage)
        update(BillingResponseCode.OK, 4)
        assertFalse(states.last().hasEntitlement || prefs.getBoolean("remove_ads_entitlement", false))
        update(BillingResponseCode.OK, 0)
        assertTrue(states.last().hasEntitlement && prefs.getBoolean("remove_ads_entitlement", false))

        // After recreation, the saved flag alone must make premium active and keep interstitials
        // away.
        rule.activityRule.scenario.recreate()
        shows("Premium aktywne")
        computeThreeTimesAfterCooldown()
        assertEquals(0, adsShown("Interstitial"))
    }

    @Test
    fun consentStatusAndPrivacyOptions() {
        // The consent flow reports test ads as active, and the privacy options button is offered
        // and saves.
        shows("Reklamy testowe aktywne. Build produkcyjny używa ID z local.properties.")
        rule.act("tap:Ustawienia prywatności")
        shows("Ustawienia prywatności zapisane. Reklamy aktywne.")
    }

    @Test
    fun interstitialOnlyOnThirdComputeAfterCooldown() {
        // Past the cooldown, the first two computes show nothing and the third shows one
        // interstitial.
        passes(90)
        repeat(2) { rule.act("tap:Oblicz") }
        assertEquals(0, adsShown("Interstitial"))
        rule.act("tap:Oblicz")
        assertEquals(1, adsShown("Interstitial"))
    }

    @Test
    fun appOpenAdOnThirdForegroundAfterTwoMinutes() {
        // After two minutes, the first return shows no app-open ad and the second shows one.
        passes(120)
        rule.act("away")
        assertEquals(0, adsShown("App-open"))
        rule.act("away")
        assertEquals(1, adsShown("App-open"))
        // After a reboot the saved time since boot is ahead of the clock's.
        rule.activity.getSharedPreferences("farmflow_calculator", Context.MODE_PRIVATE).edit()
            .putLong("last_app_open_shown", SystemClock.elapsedRealtime() + 3_600_000).commit()
        // The next return must still show an ad even though the saved time lies ahead of the
        // clock.
        rule.act("away")
        assertEquals(2, adsShown("App-open"))
    }

    @Test
    fun deniedConsentOrFailedUpdatePausesAdsAndLoadsNone() {
        try {
            // The property selects the consent outcome, and each recreate runs the flow again:
            // error pauses ads, denied waits for consent. With the log cleared, three computes
            // past the cooldown must log nothing from AdsStub.
            System.setProperty("ump.stub.consent", "error")
            rule.activityRule.scenario.recreate()
            shows("Nie udało się odświeżyć zgód. Reklamy wstrzymane.")
            System.setProperty("ump.stub.consent", "denied")
            ShadowLog.clear()
            rule.activityRule.scenario.recreate()
            shows("Reklamy czekają na zgodę użytkownika.")
            computeThreeTimesAfterCooldown()
            assertTrue(ShadowLog.getLogsForTag("AdsStub").isEmpty())
        } finally {
            System.clearProperty("ump.stub.consent")
        }
    }
}
