/*
 * Runs the app once under Robolectric as a scripted session. The start test hands each action to
 * act, which MainActivityTest also uses, and then dumps the screen's texts, the filtered log and a
 * screenshot. act maps each verb to a Compose test call and, after every action, waits until no
 * control is disabled. main runs the class through JUnitCore and turns the outcome into an exit
 * code.
 */
package com.dranomex.farmflowcalculator

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock

/**
 * The README's start: MainActivity under Robolectric, the Android host here. It does the user's part,
 * the actions in the system property "actions", separated by ";": "type:<field label>=<value>",
 * "tap:<text>", "wait:<seconds>" (Robolectric's clock moves only when told; background work gets up to
 * 5 real seconds) and "away" (leave the app and come back). Then it prints the screen's texts and the app's log, and saves target/screen.png.
 * Kept out of the tests' run by its name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // An unset or empty property means no actions; blank pieces between semicolons are
        // skipped, and the actions run in the order given.
        System.getProperty("actions").orEmpty().split(';').filter { it.isNotBlank() }.forEach { rule.act(it.trim()) }
        // Walks the semantics tree from the root depth first.
        printTexts(rule.onRoot().fetchSemanticsNode())
        // Only the ads stub and billing client tags are kept, showing what those two reported
        // during the session.
        ShadowLog.getLogs().filter { it.tag in appLogTags }.forEach { println("log ${it.tag}: ${it.msg}") }
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's current size, and drawing happens on the UI thread.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.activity.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }

    /**
     * Prints a node's Text values joined by spaces, plus " = " and the content for editable nodes,
     * then recurses; a node with neither prints nothing, but its children still print.
     */
    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString(" ")
        val entry = node.config.getOrNull(SemanticsProperties.EditableText)?.let { " = $it" }.orEmpty()
        if (texts.isNotEmpty() || entry.isNotEmpty()) println(texts + entry)
        node.children.forEach(::printTexts)
    }
}

private val appLogTags = setOf("AdsStub", "BillingClient")

internal fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.act(action: String) {
    // The verb is everything before the first ':' and the argument everything after it, so a tap
    // text may itself contain colons.
    val verb = action.substringBefore(':')
    val argument = action.substringAfter(':')
    when (verb) {
        "type" -> onNodeWithText(argument.substringBefore('=')).performScrollTo()
            .performTextReplacement(argument.substringAfter('='))
        "tap" -> onNodeWithText(argument).performScrollTo().performClick()
        "wait" -> {
            // Robolectric's clock jumps by the full amount at once: wait:120 moves it two minutes.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(argument.toLong()))
            // Background work, such as the billing library's retries, runs on the real clock: up to 5 s of it.
            repeat(argument.toInt().coerceAtMost(5) * 10) {
                Thread.sleep(100)
                waitForIdle()
            }
        }
        "away" -> activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        else -> error("Unknown action: $action")
    }
    // A disabled control is work under way, such as the rates refresh.
    waitUntil(15_000) { onAllNodes(isNotEnabled()).fetchSemanticsNodes().isEmpty() }
}

/**
 * Lets the session run as a plain program: failures print their traces, and the exit code is 0
 * only on success.
 */
fun main() {
    val result = JUnitCore.runClasses(AppStart::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
