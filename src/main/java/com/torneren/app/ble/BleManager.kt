/*
 * Keeps one Bluetooth LE link per role in Compose state, scans for devices to pick, and derives
 * live readings from connected links. startScan fills found through scanCallback until stopScan or
 * a 20-second timer ends the scan, and connect replaces the role's link with one built by newLink
 * and saves its address to prefs. reconnectSaved and reconnectForStop rebuild links from saved
 * addresses with auto set. While pendingTreadmillStop returns an address, treadmill links are left
 * alone. The treadmill ready and interrupted callbacks are read when a link is built, so they must
 * be set before links are made.
 */
package com.torneren.app.ble

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.torneren.app.data.Prefs
import kotlinx.coroutines.CoroutineScope

class BleManager(
    private val context: Context,
    private val prefs: Prefs,
    private val scope: CoroutineScope
) {
    private val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
    private val handler = Handler(Looper.getMainLooper())

    /**
     * At most one link per role; every path that replaces an entry closes the old link first.
     */
    val links = mutableStateMapOf<Role, DeviceLink>()
    internal var onTrainerDisconnected: () -> Unit = {}
    /**
     * Returns the address of the treadmill awaiting a stop, or null; non-null blocks treadmill
     * connect, disconnect, simulation and silent reconnect.
     */
    internal var pendingTreadmillStop: () -> String? = { null }
    internal var onTreadmillReady: (Treadmill) -> Unit = {}
    internal var onTreadmillInterrupted: (Treadmill, TreadmillInterruption) -> Unit = { _, _ -> }
    /**
     * Cleared at each startScan and filled with one entry per device address.
     */
    val found = mutableStateListOf<FoundDevice>()
    /**
     * Non-null only while a scan runs; the callback drops results when it is null.
     */
    var scanRole: Role? by mutableStateOf<Role?>(null)
        private set

    val permissions: Array<String> = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT
    )

    fun hasPermissions(): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    val bluetoothEnabled: Boolean get() = adapter?.isEnabled == true

    // ===== 实时数据取设备 =====
    private fun live(role: Role): DeviceLink? = links[role]?.takeIf { it.connected }
    internal val treadmill: Treadmill? get() = links[Role.TREADMILL] as? Treadmill
    val trainer get() = links[Role.TRAINER]
    /**
     * A connected power role wins; otherwise the trainer's value is used, e.g. no power meter and
     * a trainer at 150 W gives 150.
     */
    val power: Int? get() = live(Role.POWER)?.power ?: live(Role.TRAINER)?.power
    val cadence: Int? get() = live(Role.POWER)?.cadence ?: live(Role.TRAINER)?.cadence
    val heartRate: Int? get() = live(Role.HR)?.heartRate
    val speedKmh: Double? get() = live(Role.TRAINER)?.speedKmh
    /**
     * Power decides when known: 5 W gives false even at cadence 80; cadence above zero is used
     * only without power; null when neither is known.
     */
    val pedaling: Boolean? get() = power?.let { it >= 10 } ?: cadence?.let { it > 0 }

    private val ftmsUuid = ParcelUuid(Uuids.FTMS_SERVICE)
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val role = scanRole ?: return
            // Treadmill results must also carry the treadmill flag in FTMS service data; other
            // roles skip this check.
            if (role == Role.TREADMILL) {
                val treadmillAdvertised = FtmsTreadmill.advertisedAsTreadmill(
                    result.scanRecord?.getServiceData(ftmsUuid)
                )
                if (!treadmillAdvertised) return
            }
            val addr = result.device.address
            // Only the first result per address is kept, so the name and RSSI are not refreshed
            // later.
            if (found.none { it.device.address == addr }) {
                val name = result.scanRecord?.deviceName ?: result.device.name ?: addr
                found.add(FoundDevice(result.device, name, result.rssi))
            }
        }
    }
    /**
     * Posted when a scan starts; removed in stopScan so an old timer cannot end a later scan.
     */
    private val stopRunnable = Runnable { stopScan() }

    private fun newLink(
        role: Role,
        device: BluetoothDevice,
        name: String,
        auto: Boolean = false
    ): DeviceLink = if (role == Role.TREADMILL) {
        // The last lambda tells this link whether its own address is the one pending a stop.
        BleTreadmill(context, device, name, onTreadmillReady, onTreadmillInterrupted) {
            pendingTreadmillStop() == device.address
        }.also { it.connect(auto) }
    } else {
        BleLink(context, device, name) {
            // Reads onTrainerDisconnected when the link drops, so later reassignments still take
            // effect.
            if (role == Role.TRAINER) onTrainerDisconnected()
        }.also { it.connect(auto) }
    }

    @SuppressLint("MissingPermission")
    fun startScan(role: Role): Boolean {
        // Ends any running scan and its timer before the list is reset.
        stopScan()
        found.clear()
        // Returns false when there is no adapter or it is off; found is already cleared.
        val sc = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: return false
        val filters = role.services.map {
            ScanFilter.Builder().setServiceUuid(ParcelUuid(it)).build()
        }.toMutableList()
        // Android reports results that match any filter, so a treadmill can match on FTMS service
        // data alone; the callback then rechecks the flag.
        if (role == Role.TREADMILL) {
            val mask = byteArrayOf(0x00, 0x01, 0x00) // Treadmill bit
            filters += ScanFilter.Builder().setServiceData(ftmsUuid, mask, mask).build()
        }
        sc.startScan(filters, ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback)
        scanRole = role
        handler.postDelayed(stopRunnable, 20_000)
        return true
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        handler.removeCallbacks(stopRunnable)
        // Skips the scanner call when idle; runCatching absorbs failures such as an adapter turned
        // off mid-scan.
        if (scanRole != null) {
            runCatching { adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
            scanRole = null
        }
    }

    @SuppressLint("MissingPermission")
    fun connect(role: Role, f: FoundDevice) {
        if (role == Role.TREADMILL && pendingTreadmillStop() != null) return
        stopScan()
        links[role]?.close()
        links[role] = newLink(role, f.device, f.name)
        prefs.saveDevice(role.key, f.device.address, f.name)
    }

    @SuppressLint("MissingPermission")
    fun disconnect(role: Role) {
        if (role == Role.TREADMILL && pendingTreadmillStop() != null) return
        // Simulated links were never saved, so the stored device is cleared only for real ones.
        val wasLink = links.remove(role)
        wasLink?.close()
        if (wasLink !is SimulatedTrainer && wasLink !is SimulatedTreadmill) {
            prefs.saveDevice(role.key, "", "")
        }
    }

    /** 模拟骑行：挂一辆虚拟智能训练台。 */
    fun simulate() {
        stopScan()
        links.remove(Role.TRAINER)?.close()
        links[Role.TRAINER] = SimulatedTrainer()
    }

    /** 模拟跑步：挂一台虚拟跑步机。 */
    fun simulateTreadmill() {
        if (pendingTreadmillStop() != null) return
        stopScan()
        links.remove(Role.TREADMILL)?.close()
        val simulated = SimulatedTreadmill(scope, onTreadmillReady, onTreadmillInterrupted)
        links[Role.TREADMILL] = simulated
        // The simulated treadmill is reported ready here, right after it is stored.
        onTreadmillReady(simulated)
    }

    /**
     * Returns the current treadmill if it already has this address; otherwise builds a new auto
     * link, or null when permission, adapter or address checks fail.
     */
    internal fun reconnectForStop(address: String): Treadmill? {
        val current = treadmill
        if (current?.address == address) return current
        val a = adapter ?: return null
        if (
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
        ) return null
        if (!a.isEnabled || !BluetoothAdapter.checkBluetoothAddress(address)) return null
        @SuppressLint("MissingPermission")
        val device = runCatching { a.getRemoteDevice(address) }.getOrNull() ?: return null
        // The saved name is reused only if the saved address matches; otherwise the address itself
        // is shown.
        val name = prefs.deviceName(Role.TREADMILL.key)
            .takeIf { prefs.deviceAddress(Role.TREADMILL.key) == address }
            ?: ""
        links.remove(Role.TREADMILL)?.close()
        return (
            newLink(Role.TREADMILL, device, name.ifEmpty { address }, true) as Treadmill
            ).also { links[Role.TREADMILL] = it }
    }

    internal fun restoreTreadmillMovement() {
        (treadmill as? BleTreadmill)?.restoreMovement()
    }

    /** 静默重连已保存的设备。 */
    @SuppressLint("MissingPermission")
    fun reconnectSaved() {
        val a = adapter ?: return
        if (!a.isEnabled || !hasPermissions()) return
        // Roles with any link, even a disconnected one, are left untouched.
        for (role in Role.entries) {
            if (
                links[role] != null ||
                (role == Role.TREADMILL && pendingTreadmillStop() != null)
            ) {
                continue
            }
            val addr = prefs.deviceAddress(role.key)
            // Missing or malformed saved addresses are skipped.
            if (!BluetoothAdapter.checkBluetoothAddress(addr)) continue
            val d = runCatching { a.getRemoteDevice(addr) }.getOrNull() ?: continue
            val name = prefs.deviceName(role.key).ifEmpty { addr }
            links[role] = newLink(role, d, name, auto = true)
        }
    }
}
