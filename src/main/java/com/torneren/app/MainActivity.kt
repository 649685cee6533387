/*
 * Hosts the Compose app and ties the activity lifecycle to the view model's run engine. Redirect
 * data from the launch intent and from later intents goes to handleRedirect. On resume the engine
 * gets a check that reports the run screen usable only while this activity is top-resumed and
 * focused. Pause, focus loss and losing top-resumed status each tell the engine the screen is
 * unavailable.
 */
package com.torneren.app

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels

class MainActivity : ComponentActivity() {

    private val vm: AppViewModel by viewModels()
    private var topResumed = false
    /**
     * One stored lambda instance, so onPause can tell by identity whether the engine still holds
     * this activity's check.
     */
    private val runScreenAvailable: () -> Boolean =
        { topResumed && hasWindowFocus() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Keep the screen on while this activity is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Only on first creation, so a recreated activity does not handle the launch redirect
        // twice.
        if (savedInstanceState == null) {
            vm.handleRedirect(intent?.data)
        }
        setContent { App(vm) }
    }

    override fun onResume() {
        super.onResume()
        vm.runEngine.runScreenAvailable = runScreenAvailable
        vm.resumeAccountCleanup()
        vm.refreshHealth()
        (application as TorneRenApp).healthRideExport.retryPending()
    }

    override fun onPause() {
        // Replace the check only if it is still ours, leaving any other installed check in place.
        if (vm.runEngine.runScreenAvailable === runScreenAvailable) {
            vm.runEngine.runScreenAvailable = { false }
        }
        vm.runEngine.screenUnavailable()
        vm.runEngine.pause()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            (application as TorneRenApp).resumeTreadmillSafety()
        } else {
            vm.runEngine.screenUnavailable()
        }
    }

    override fun onTopResumedActivityChanged(isTopResumedActivity: Boolean) {
        super.onTopResumedActivityChanged(isTopResumedActivity)
        topResumed = isTopResumedActivity
        if (!isTopResumedActivity) vm.runEngine.screenUnavailable()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        vm.handleRedirect(intent.data)
    }
}
