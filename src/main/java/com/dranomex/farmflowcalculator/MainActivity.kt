/*
 * Entry activity: on creation it sets its Compose content to the calculator screen, wrapped in the
 * app theme and a full-screen surface painted with the app's background color.
 */
package com.dranomex.farmflowcalculator

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            FarmFlowTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = FarmColors.background) {
                    CalculatorApp(this)
                }
            }
        }
    }
}
