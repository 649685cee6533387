/*
 * Keeps one Bluetooth LE link to a treadmill and exposes its readings, link state and control
 * abilities as Compose state. A connection runs connect, then onConnectionStateChange, then
 * discoverServices, then onServicesDiscovered; that last step launches discover on the main scope,
 * which calls discoverMovement to read features and ranges, subscribe, and finally call onReady.
 * Each GATT request goes through operation, which parks a single pending deferred that the
 * matching callback completes, and the operations mutex keeps multi-step sequences from
 * overlapping. Callbacks and suspended steps compare their BluetoothGatt with the current gatt so
 * that work from a replaced link is ignored. A loss resets all state, reports DISCONNECTED if
 * discovery had finished, and retries after 2 s.
 */
package com.torneren.app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * onReady fires after discovery, onInterrupted reports disconnects, belt stops and control loss,
 * and stopRequired both skips movement setup during discovery and decides whether a failed
 * connectGatt is retried.
 */
class BleTreadmill(
    private val context: Context,
    private val device: BluetoothDevice,
    override val name: String,
    private val onReady: (Treadmill) -> Unit,
    private val onInterrupted: (Treadmill, TreadmillInterruption) -> Unit,
    private val stopRequired: () -> Boolean
) : Treadmill {

    override val address: String = device.address
    /**
     * Set true only at the end of discover, so it means discovery finished, not merely that the
     * link is up.
     */
    override var connected by mutableStateOf(false)
        private set
    override var data by mutableStateOf(TreadmillData())
        private set
    override var status by mutableStateOf("Connecting…")
        private set
    /**
     * Holds the elapsedRealtime of the last Treadmill Data packet that carried an incline; a
     * packet that has the field with a null value clears it, and speedAt works the same way for
     * speed.
     */
    override var inclineAt: Long? by mutableStateOf(null)
        private set
    override var speedAt: Long? by mutableStateOf(null)
        private set
    /**
     * Filled in by discoverMovement and cleared by reset; unlike the fields above, these are not
     * Compose state.
     */
    override var speedRange: TreadmillRange? = null
        private set
    override var inclineRange: TreadmillRange? = null
        private set
    override var supportsInclineTarget = false
        private set

    /** Times the belt was reported stopped. */
    override var stopCount = 0
        private set
    /** Times the link comes up (initial + each reconnect). */
    override var connectionCount = 0
        private set

    /**
     * Needs the stop characteristic, a completed movement setup (subscriptions and ranges), and
     * the control point's own permission.
     */
    override val canControl: Boolean
        get() = canStop && movementReady && controlPoint.canMove

    override val canStop: Boolean
        get() = connected && stopPoint != null

    override val hasControl: Boolean
        get() = controlPoint.hasControl

    /**
     * Passed to connectGatt, so GATT callbacks run on the main thread, the same thread as scope,
     * and the shared fields are touched from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /** Runs service discovery and movement setup on the main thread. */
    private val scope = CoroutineScope(Dispatchers.Main.immediate)
    private var setup: Job? = null
    private var gatt: BluetoothGatt? = null
    private val operations = Mutex()
    /**
     * The deferred of the request in flight; callbacks complete it with the reply, and reset
     * completes it with null so a waiting operation returns instead of timing out.
     */
    private var pending: CompletableDeferred<GattReply?>? = null
    /**
     * Replaced in reset, so each new link starts with a fresh control point state.
     */
    private var controlPoint = TreadmillControlPoint { SystemClock.elapsedRealtime() }
    private var stopPoint: BluetoothGattCharacteristic? = null
    private var indicationsReady = false
    private var movementReady by mutableStateOf(false)
    /**
     * Once set by close, connect returns at once, so reconnects that are already scheduled do
     * nothing.
     */
    private var closed = false

    /**
     * Retries pass auto = true, which uses autoConnect. If connectGatt throws or returns null, a
     * retry is scheduled only while stopRequired is true.
     */
    fun connect(auto: Boolean = false) {
        if (closed) return
        status = "Connecting…"
        gatt = runCatching {
            device.connectGatt(context, auto, callback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler)
        }.getOrNull()
        if (gatt == null) {
            status = "Disconnected"
            if (stopRequired()) handler.postDelayed({ connect(true) }, 2000)
        }
    }

    override fun close() {
        // Scheduled reconnects are removed before reset, so none can reopen the link after close.
        closed = true; handler.removeCallbacksAndMessages(null)
        reset(); status = "Disconnected"
    }

    private fun reset() {
        // gatt is nulled first so any callback or suspended step for the old object fails its
        // identity check; pending is then completed with null to release a waiter, and the old
        // object is closed last.
        val old = gatt; gatt = null; setup?.cancel(); pending?.complete(null); controlPoint.revoke()
        controlPoint = TreadmillControlPoint { SystemClock.elapsedRealtime() }; stopPoint = null; indicationsReady = false; measurement = null; measurementReady = false
        movementReady = false; connected = false
        speedRange = null; inclineRange = null; supportsInclineTarget = false
        speedAt = null
        inclineAt = null
        data = TreadmillData(); runCatching { old?.close() }
    }

    /**
     * DISCONNECTED is reported only if discovery had finished; the retry after 2 s is scheduled
     * either way, and connect drops it if close came in between.
     */
    private fun lost() {
        val wasConnected = connected
        reset()
        if (wasConnected) onInterrupted(this, TreadmillInterruption.DISCONNECTED)
        status = "Connection lost – retrying…"
        handler.postDelayed({ connect(true) }, 2000)
    }

    /**
     * The belt reached 0 or FTMS reported a belt stop while the link stays up.
     * Distinct from [controlLost] / loss.
     */
    private fun beltStopped() { stopCount++; onInterrupted(this, TreadmillInterruption.BELT_STOPPED) }

    /** FTMS revoked control on a still-connected link — only reported if the link is actually up
     *  (else [lost] already reported DISCONNECTED). Never sets status "Disconnected". */
    private fun controlLost() { controlPoint.revoke(); reportControlLost() }

    private fun reportControlLost() {
        if (connected) {
            status = "Connected"
            onInterrupted(this, TreadmillInterruption.CONTROL_LOST)
        }
    }

    /**
     * If stopRequired is true, movement setup is skipped and the link is reported ready with only
     * measurement and stopPoint captured, with no subscriptions yet; restoreMovement can finish
     * the setup later. When setup fails on the current link, reset runs without a reconnect being
     * scheduled.
     */
    private suspend fun discover(g: BluetoothGatt) {
        val s = g.getService(Uuids.FTMS_SERVICE)
        measurement = s?.getCharacteristic(Uuids.TREADMILL_DATA)
        stopPoint = s?.getCharacteristic(Uuids.FTMS_CONTROL_POINT)

        // While a stop is required the movement setup is skipped here; otherwise it must succeed.
        if (!stopRequired() && !discoverMovement(g)) {
            if (g == gatt) {
                reset()
                status = "Treadmill data unavailable"
            }
            return
        }
        // The link may have been replaced while discoverMovement was suspended.
        if (g != gatt) return

        connectionCount++
        connected = true
        status = if (canControl) "Connected (FTMS control)" else "Connected"
        onReady(this)
    }

    /**
     * Used when the link is up but movement setup is missing, for example after discover skipped
     * it; the Boolean from discoverMovement is ignored, and status changes only if control became
     * possible.
     */
    fun restoreMovement() {
        val g = gatt ?: return
        if (!connected || movementReady) return
        setup = scope.launch {
            discoverMovement(g)
            if (g == gatt && canControl) status = "Connected (FTMS control)"
        }
    }

    /**
     * Returns false only when the service is missing, the measurement subscription fails, or the
     * link is replaced; missing movement pieces still return true, with movementReady left false.
     */
    private suspend fun discoverMovement(g: BluetoothGatt): Boolean = operations.withLock {
        val s = g.getService(Uuids.FTMS_SERVICE) ?: return@withLock false
        if (!subscribeMeasurement(g)) return@withLock false
        val featureChar = s.getCharacteristic(Uuids.FTMS_FEATURE)
        // A missing feature characteristic, a failed read or fewer than 8 bytes gives caps 0. Bit
        // 0x01 of the byte at offset 4 gates the speed range read, and bit 0x02 sets
        // inclineSupported.
        val feature = featureChar?.let { read(g, it) }?.takeIf { it.size >= 8 }
        val caps = feature?.let { FtmsTreadmill.u8(it, 4) } ?: 0
        val inclineSupported = (caps and 0x02) != 0
        val statusChar = s.getCharacteristic(Uuids.FTMS_STATUS)
        val externalStop = statusChar != null && subscribe(g, statusChar)

        var sp: TreadmillRange? = null
        // The speed range is only read when the feature flags advertise speed control.
        if ((caps and 0x01) != 0) {
            val sr = s.getCharacteristic(Uuids.FTMS_SPEED_RANGE)
            sp = sr?.let { read(g, it) }?.let { FtmsTreadmill.range(it, false) }
        }
        var inclineRng: TreadmillRange? = null
        if (inclineSupported) {
            val ir = s.getCharacteristic(Uuids.FTMS_INCLINE_RANGE)
            inclineRng = ir?.let { read(g, it) }?.let { FtmsTreadmill.range(it, true) }
        }
        // Short-circuits, so control point indications are requested only once the rest holds.
        // Example: caps 0x03 with a failed incline range read makes movement false and never calls
        // subscribeStop.
        val movement = sp != null && externalStop && (!inclineSupported || inclineRng != null) && subscribeStop(g)

        // Results from a replaced link are discarded rather than stored.
        if (g != gatt) return@withLock false
        speedRange = sp
        inclineRange = inclineRng
        supportsInclineTarget = inclineSupported
        movementReady = movement
        true
    }

    private var measurement: BluetoothGattCharacteristic? = null
    private var measurementReady = false

    /**
     * Returns early once subscribed, and the result is recorded only if the link is still current,
     * so a retry after a stop can try again.
     */
    private suspend fun subscribeMeasurement(g: BluetoothGatt): Boolean {
        if (g != gatt) return false
        if (measurementReady) return true
        val measurementChar = measurement ?: return false
        val ready = subscribe(g, measurementChar)
        if (g == gatt) measurementReady = ready
        return ready
    }

    /**
     * Enables the FTMS Control Point indications that resolve commands.
     */
    private suspend fun subscribeStop(g: BluetoothGatt): Boolean {
        if (g != gatt) return false
        if (indicationsReady) return true
        val controlChar = stopPoint ?: return false
        val ready = subscribe(g, controlChar, indicate = true)
        if (g == gatt) indicationsReady = ready
        return ready
    }

    /**
     * CONFIRMED here means the control point indications are enabled, not that any stop was sent.
     */
    override suspend fun prepareStop(): TreadmillCommandResult = operations.withLock {
        val g = gatt ?: return@withLock TreadmillCommandResult.UNAVAILABLE
        if (canStop) {
            if (subscribeStop(g)) TreadmillCommandResult.CONFIRMED else TreadmillCommandResult.WRITE_FAILED
        } else TreadmillCommandResult.UNAVAILABLE
    }

    private suspend fun subscribe(
        g: BluetoothGatt,
        char: BluetoothGattCharacteristic,
        indicate: Boolean = false // FTMS control point wants INDICATE; everything else NOTIFY.
    ): Boolean {
        // Success needs three steps: local notification enabling, a write that the stack accepts,
        // and a descriptor callback with GATT_SUCCESS.
        val d = char.getDescriptor(Uuids.CCCD) ?: return false
        if (g != gatt) return false
        if (!runCatching { g.setCharacteristicNotification(char, true) }.getOrDefault(false)) return false
        val value = if (indicate) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        return operation(g) { g.writeDescriptor(d, value) == BluetoothGatt.GATT_SUCCESS }?.status == BluetoothGatt.GATT_SUCCESS
    }

    private suspend fun read(g: BluetoothGatt, char: BluetoothGattCharacteristic): ByteArray? {
        val reply = operation(g) { g.readCharacteristic(char) }
        // Gives null on a failed start, a non-success status, a timeout or a reset.
        return reply?.takeIf { it.status == BluetoothGatt.GATT_SUCCESS }?.value
    }

    private data class GattReply(val status: Int, val value: ByteArray? = null)

    /** Starts one GATT operation and waits up to 2.5 s for its callback; a timeout drops the link. */
    private suspend fun operation(g: BluetoothGatt, start: () -> Boolean): GattReply? {
        if (g != gatt) return null
        val result = CompletableDeferred<GattReply?>()
        pending = result
        try {
            if (!runCatching { start() }.getOrDefault(false)) return null
            return if (withTimeoutOrNull(2500) { result.await(); true } != null) result.await()
            else { if (g == gatt) lost(); null }
        } finally {
            pending = null
        }
    }

    /**
     * The checks before the lock use the state at call time, and transport is captured so a reset
     * during the command does not switch to the new control point. A command that does not move
     * the belt, while a new connection is needed and the command is still current, drops the link
     * so a fresh control point comes with the reconnect.
     */
    override suspend fun command(command: TreadmillCommand, isCurrent: () -> Boolean): TreadmillCommandResult {
        val g = gatt ?: return TreadmillCommandResult.UNAVAILABLE
        val controlChar = stopPoint?.takeIf { indicationsReady } ?: return TreadmillCommandResult.UNAVAILABLE
        val transport = controlPoint
        if (!command.movesBelt && transport.needsNewConnection && isCurrent()) {
            lost(); return TreadmillCommandResult.UNAVAILABLE
        }
        return operations.withLock {
            val currentCommand = { g == gatt && isCurrent() }
            // A null reply, from a timeout or a failed start, maps to FAILED.
            val send: suspend (TreadmillCommand) -> TreadmillWriteResult = { next ->
                val r = operation(g) { g.writeCharacteristic(controlChar, next.bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS }
                treadmillGattWriteResult(r?.status)
            }
            val result = transport.send(command, currentCommand, send)
            // After a belt stop, restore the measurement subscription if it is missing.
            if (command.stopsBelt && !measurementReady && isCurrent()) subscribeMeasurement(g)
            result
        }
    }

    private val callback = object : BluetoothGattCallback() {
        // Any non-success status or a disconnect counts as a loss, and so does discoverServices
        // refusing to start.
        override fun onConnectionStateChange(g: BluetoothGatt, st: Int, state: Int) {
            if (g != gatt) return
            if (st != BluetoothGatt.GATT_SUCCESS || state == BluetoothProfile.STATE_DISCONNECTED) lost()
            else if (state == BluetoothProfile.STATE_CONNECTED) { status = "Discovering services…"; if (!g.discoverServices()) lost() }
        }
        override fun onServicesDiscovered(g: BluetoothGatt, st: Int) {
            if (g != gatt) return
            // The job is kept in setup so that reset cancels discovery on a lost link.
            if (st == BluetoothGatt.GATT_SUCCESS) setup = scope.launch { discover(g) } else lost()
        }
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, st: Int) {
            // Completing an already completed deferred has no effect, so late or duplicate replies
            // are dropped.
            if (g == gatt) pending?.complete(GattReply(st, value))
        }
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, st: Int) {
            if (g == gatt) pending?.complete(GattReply(st))
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, st: Int) {
            if (g == gatt) pending?.complete(GattReply(st))
        }
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            if (g != gatt) return
            when (c.uuid) {
                // FTMS Treadmill Data: merge into the current data and detect the belt reaching 0.
                Uuids.TREADMILL_DATA -> FtmsTreadmill.decode(value)?.let {
                    // A stop is a packet speed of exactly 0.0 after a merged speed above 0.
                    // Example: data.speed 3.2 and then 0.0 calls beltStopped once; a second 0.0
                    // sees 0 before and does not repeat. A packet with no speed gives null, which
                    // never matches.
                    val at = SystemClock.elapsedRealtime(); val stopped = it.speed == 0.0 && (data.speed ?: 0.0) > 0.0
                    if (it.speedPresent) speedAt = if (it.speed == null) null else at
                    if (it.inclinePresent) inclineAt = if (it.incline == null) null else at
                    data = FtmsTreadmill.merge(data, it); if (stopped) beltStopped() }
                // FTMS Control Point indication; a reported loss of control is passed on.
                Uuids.FTMS_CONTROL_POINT -> if (controlPoint.indication(value)) reportControlLost()
                // FTMS Status: belt stop is reported separately from control loss.
                Uuids.FTMS_STATUS -> when (FtmsTreadmill.interruption(value)) {
                    TreadmillInterruption.BELT_STOPPED -> beltStopped()
                    TreadmillInterruption.CONTROL_LOST -> controlLost()
                    else -> Unit
                }
            }
        }
    }
}

/**
 * Maps a write callback status for the control point transport: 128 and 254 become BUSY, and any
 * other status, including null, becomes FAILED.
 */
internal fun treadmillGattWriteResult(status: Int?): TreadmillWriteResult = when (status) {
    BluetoothGatt.GATT_SUCCESS -> TreadmillWriteResult.WRITTEN
    254,
    128 -> TreadmillWriteResult.BUSY
    else -> TreadmillWriteResult.FAILED
}
