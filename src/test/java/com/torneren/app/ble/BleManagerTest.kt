/*
 * Drives BleManager against three BLE devices registered in the Robolectric application. A scan
 * for the treadmill role must list only the treadmill, and connecting to it must end the scan,
 * save its address under the role's key and expose a controllable link with its speed range. The
 * manager's scope runs on Dispatchers.Main.immediate, so its work proceeds whenever the main
 * looper is idled.
 */
package com.torneren.app.ble

import android.Manifest
import android.app.Application
import android.os.Looper.getMainLooper
import androidx.test.core.app.ApplicationProvider
import com.torneren.app.data.Prefs
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BleManagerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun treadmillScanFindsOnlyTheTreadmillAndConnectSavesIt() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val treadmill = StandInTreadmill(app)
        // The trainer and the heart strap are created only so that the scan sees them and has to
        // leave them out.
        StandInTrainer(app)
        StandInHeartStrap(app)
        val prefs = Prefs(app)
        val ble = BleManager(app, prefs, CoroutineScope(Dispatchers.Main.immediate))

        // startScan returns true when the scan actually starts, which needs the permissions
        // granted above.
        assertTrue(ble.startScan(Role.TREADMILL))
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The trainer's FTMS advertisement does not flag a treadmill; the strap has no FTMS.
        assertEquals(listOf(treadmill.name), ble.found.map { it.name })

        ble.connect(Role.TREADMILL, ble.found.single())
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
        // A null scanRole shows that connect stopped the scan.
        assertEquals(null, ble.scanRole)
        assertEquals(treadmill.address, prefs.deviceAddress(Role.TREADMILL.key))
        // The connected link is exposed under the role, and the !! fails the test if it is
        // missing.
        val link = ble.treadmill!!
        assertTrue(link.connected)
        assertTrue(link.canControl)
        assertEquals(TreadmillRange(100, 1800, 10), link.speedRange)
        assertEquals("Connected (FTMS control)", link.status)
    }
}
