/*
 * Runs a Bluetooth LE GATT client for one trainer. It subscribes to heart rate, cycling power and
 * FTMS indoor bike data, decodes each notification into Compose state, and writes ERG target power
 * through an FTMS or Wahoo control point. Every GATT write goes through a one-at-a-time queue:
 * enqueue and pump start a write, and opDone or a 3-second watchdog lets the next one go. A
 * dropped connection resets state and reconnects after 2 seconds. wantedTarget survives that
 * reset, so service discovery can resend it; close() ends everything for good.
 */
package com.torneren.app.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torneren.app.AppLog
import java.util.UUID
import kotlin.collections.ArrayDeque

/**
 * BLE client for one smart trainer/bike. Reads power, cadence, heart rate and
 * speed from the standard measurement characteristics and, when the device
 * exposes one, sets ERG target power via FTMS or Wahoo-style control.
 */
class BleLink(
    private val context: Context,
    private val device: BluetoothDevice,
    override val name: String,
    private val onDisconnected: () -> Unit = {},
) : DeviceLink {

    // Set true only after service discovery finishes, not when the link first comes up.
    override var connected by mutableStateOf(false); private set
    private var shownStatus by mutableStateOf("Connecting…")
    override val status: String get() = shownStatus

    override var power by mutableStateOf<Int?>(null); private set
    override var cadence by mutableStateOf<Int?>(null); private set
    override var heartRate by mutableStateOf<Int?>(null); private set
    override var speedKmh by mutableStateOf<Double?>(null); private set
    override var canControl by mutableStateOf(false); private set

    private var gatt: BluetoothGatt? = null
    // Passed to connectGatt, so GATT callbacks, the watchdog and reconnects all run on the main
    // thread and share queue and busy without locking.
    private val handler = Handler(Looper.getMainLooper())
    // Once set, it is never cleared: connect and the callbacks return early, so a closed link
    // never reconnects.
    private var closed = false

    // Logs only real changes, so repeated identical statuses do not flood the log.
    fun setStatus(value: String) {
        if (value != shownStatus) AppLog.info("Bluetooth $name: $value")
        shownStatus = value
    }

    val address: String get() = device.address

    // --- GATT operation queue: only one op may be in flight at a time. --------

    private class Op(
        val characteristic: BluetoothGattCharacteristic?,
        val descriptor: BluetoothGattDescriptor?,
        val value: ByteArray,
        val tag: String = "",
    )

    private val queue = ArrayDeque<Op>()
    private var busy = false

    private fun enqueue(op: Op) {
        queue.addLast(op)
        pump()
    }

    // Returns without writing while an op is in flight or there is no gatt. An op whose write call
    // is rejected is dropped and the next one is tried, so one bad write cannot block the queue.
    private fun pump() {
        if (busy) return
        val g = gatt ?: return
        while (true) {
            val op = queue.removeFirstOrNull() ?: return
            val rc = if (op.descriptor != null) {
                g.writeDescriptor(op.descriptor, op.value)
            } else {
                g.writeCharacteristic(op.characteristic!!, op.value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            }
            if (rc == BluetoothStatusCodes.SUCCESS) {
                // Stays true until onCharacteristicWrite or onDescriptorWrite calls opDone, or the
                // watchdog fires.
                busy = true
                // Safety net in case a write callback never arrives (device
                // hiccup) — prevents the command queue wedging forever.
                handler.postDelayed(watchdog, 3000)
                return
            }
        }
    }

    // The write status is not checked, so a failed write still advances the queue.
    private fun opDone() {
        handler.removeCallbacks(watchdog)
        busy = false
        pump()
    }

    private val watchdog = Runnable { busy = false; pump() }

    // --- connection lifecycle -------------------------------------------------

    @SuppressLint("MissingPermission")
    fun connect(auto: Boolean = false) {
        if (closed) return
        setStatus("Connecting…")
        // The first connect uses auto=false by default; reconnects after a drop use auto=true.
        gatt = device.connectGatt(context, auto, callback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK, handler)
    }

    @SuppressLint("MissingPermission")
    override fun close() {
        closed = true
        // Drops any pending reconnect or watchdog before tearing down, so neither can run after
        // close.
        handler.removeCallbacksAndMessages(null)
        gatt?.disconnect()
        gatt?.close()
        gatt = null
        resetState()
        setStatus("Disconnected")
    }

    // wantedTarget and controlRetries are kept. lastCrankRevs is set to -1 so the next crank
    // sample only sets a baseline.
    private fun resetState() {
        connected = false
        canControl = false
        power = null
        cadence = null
        heartRate = null
        speedKmh = null
        queue.clear()
        busy = false
        hasControl = false
        sentTarget = null
        controlPoint = null
        mode = ControlMode.NONE
        lastCrankRevs = -1
    }

    private val callback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(g: BluetoothGatt, st: Int, newState: Int) {
            if (closed) return
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    setStatus("Discovering services…")
                    g.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Fires only if the link had finished discovery. It is posted so the handler
                    // runs after this callback has returned.
                    if (connected) handler.post { if (!closed) onDisconnected() }
                    handler.removeCallbacks(watchdog)
                    resetState()
                    setStatus("Connection lost – retrying…")
                    g.close()
                    gatt = null
                    // Retries every 2 seconds through this same path until a connection succeeds
                    // or close() is called.
                    handler.postDelayed({ connect(auto = true) }, 2000)
                }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(g: BluetoothGatt, st: Int) {
            // A failed discovery leaves status at "Discovering services…" with connected still
            // false; no retry is made.
            if (closed || st != BluetoothGatt.GATT_SUCCESS) return
            // Subscribe to whatever standard measurements the device offers.
            subscribe(g, Uuids.HR_SERVICE, Uuids.HR_MEASUREMENT)
            subscribe(g, Uuids.POWER_SERVICE, Uuids.POWER_MEASUREMENT)
            // Each subscribe queues a CCCD write, so these three go out one after another through
            // the queue.
            subscribe(g, Uuids.FTMS_SERVICE, Uuids.INDOOR_BIKE_DATA)

            // Pick a control protocol: prefer FTMS Control Point, fall back to
            // Wahoo's proprietary characteristic.
            // Treadmill Data means this is a treadmill's FTMS, not a
            // bike — never send it bicycle commands.
            val ftms = g.getService(Uuids.FTMS_SERVICE)
                ?.takeIf { it.getCharacteristic(Uuids.TREADMILL_DATA) == null }
                ?.getCharacteristic(Uuids.FTMS_CONTROL_POINT)
            val wahoo = g.getService(Uuids.POWER_SERVICE)
                ?.getCharacteristic(Uuids.WAHOO_CONTROL)
            // FTMS wins when a device offers both control points.
            when {
                ftms != null -> {
                    mode = ControlMode.FTMS
                    controlPoint = ftms
                    subscribe(g, Uuids.FTMS_SERVICE, Uuids.FTMS_CONTROL_POINT, indicate = true)
                }
                wahoo != null -> {
                    mode = ControlMode.WAHOO
                    controlPoint = wahoo
                    subscribe(g, Uuids.POWER_SERVICE, Uuids.WAHOO_CONTROL, indicate = true)
                    // Fire and forget — the trainer's reply is ignored.
                    enqueue(Op(wahoo, null, byteArrayOf(0x20, 0xEE.toByte(), 0xFC.toByte())))   // Unlock
                    hasControl = true
                }
            }
            canControl = mode != ControlMode.NONE
            connected = true
            setStatus(when (mode) {
                ControlMode.FTMS -> "Connected (FTMS control)"
                ControlMode.WAHOO -> "Connected (Wahoo control)"
                ControlMode.NONE -> "Connected"
            })
            // Reapply any target the coach set while we were reconnecting.
            wantedTarget?.let { sendTarget(it) }
        }

        // Only these four UUIDs are decoded; Wahoo control indications are received but ignored.
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            when (c.uuid) {
                Uuids.HR_MEASUREMENT -> parseHeartRate(value)
                Uuids.POWER_MEASUREMENT -> parsePower(value)
                Uuids.INDOOR_BIKE_DATA -> parseIndoorBike(value)
                Uuids.FTMS_CONTROL_POINT -> parseFtmsResponse(value)
            }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, st: Int) {
            opDone()
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, st: Int) {
            opDone()
        }
    }

    // A missing characteristic does nothing. A missing CCCD enables notification locally but
    // writes no descriptor.
    private fun subscribe(g: BluetoothGatt, service: UUID, char: UUID, indicate: Boolean = false) {
        val c = g.getService(service)?.getCharacteristic(char) ?: return
        g.setCharacteristicNotification(c, true)
        val d = c.getDescriptor(Uuids.CCCD) ?: return
        val v = if (indicate) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        enqueue(Op(null, d, v))
    }

    // --- ERG control ----------------------------------------------------------

    /** The coach-requested target; re-applied after any reconnect. */
    private var wantedTarget: Int? = null
    // The last target queued, not one the trainer confirmed; null forces the next sendTarget to go
    // out even for an unchanged value.
    private var sentTarget: Int? = null
    private var hasControl = false
    // resetState does not clear this; only an FTMS success result (0x01) does.
    private var controlRetries = 0
    private var controlPoint: BluetoothGattCharacteristic? = null
    private var mode = ControlMode.NONE

    override fun setTargetPower(watts: Int) {
        // 2500 becomes 2000 and -10 becomes 0. A repeat of the last sent value is skipped.
        val w = watts.coerceIn(0, 2000)
        wantedTarget = w
        if (sentTarget != w) sendTarget(w)
    }

    private fun sendTarget(w: Int) {
        // With no control point yet, nothing is sent, but wantedTarget was already stored, so
        // onServicesDiscovered applies it later.
        val cp = controlPoint ?: return
        gatt ?: return
        // Only the newest target matters: drop queued power commands so a slow
        // link can never be replaying out-of-date ERG wattages.
        queue.removeAll { it.tag == "power" }
        // Little-endian watts: 250 gives lo 0xFA and hi 0x00; 300 gives lo 0x2C and hi 0x01.
        val lo = (w and 0xFF).toByte()
        val hi = ((w shr 8) and 0xFF).toByte()
        when (mode) {
            ControlMode.FTMS -> {
                if (!hasControl) {
                    // Untagged, so it is not removed by the power purge and always goes out before
                    // the power command.
                    enqueue(Op(cp, null, byteArrayOf(0x00)))   // Request Control
                    hasControl = true
                }
                enqueue(Op(cp, null, byteArrayOf(0x05, lo, hi), tag = "power"))
            }
            ControlMode.WAHOO -> enqueue(Op(cp, null, byteArrayOf(0x42, lo, hi), tag = "power"))
            ControlMode.NONE -> return
        }
        // Recorded as soon as it is queued, even if the write later fails.
        sentTarget = w
    }

    override fun release() {
        // Cleared first so a later reconnect does not reapply a released target.
        wantedTarget = null
        sentTarget = null
        val cp = controlPoint ?: return
        gatt ?: return
        queue.removeAll { it.tag == "power" }
        when (mode) {
            ControlMode.FTMS -> {
                enqueue(Op(cp, null, byteArrayOf(0x01)))       // Reset
                hasControl = false
            }
            ControlMode.WAHOO -> enqueue(Op(cp, null, byteArrayOf(0x40, 0x00, 0x00)))   // Resistance mode, 0 %
            ControlMode.NONE -> {}
        }
    }

    private fun parseFtmsResponse(v: ByteArray) {
        // Response: 0x80, requested opcode, result code.
        if (v.size < 3 || v[0].toInt() and 0xFF != 0x80) return
        // The result byte is the third byte; the echoed opcode in v[1] is not checked, so any
        // success resets the retry count.
        when (v[2].toInt() and 0xFF) {
            0x01 -> controlRetries = 0
            // Control Not Permitted: re-request control and resend the
            // target, at most a few times.
            0x05 -> if (controlRetries < 3) {
                // Limits re-requests to three Control Not Permitted replies until a success resets
                // the counter.
                controlRetries++
                hasControl = false
                sentTarget = null
                wantedTarget?.let { sendTarget(it) }
            }
        }
    }

    // --- measurement parsing --------------------------------------------------

    private fun u8(v: ByteArray, i: Int) = v[i].toInt() and 0xFF
    // Little-endian: bytes 0x10, 0x27 give 0x2710 = 10000.
    private fun u16(v: ByteArray, i: Int) = u8(v, i) or (u8(v, i + 1) shl 8)
    // Sign-extends, so 0xFFFF gives -1; callers clamp negative power to 0.
    private fun s16(v: ByteArray, i: Int) = u16(v, i).toShort().toInt()

    private fun parseHeartRate(v: ByteArray) {
        if (v.size < 2) return
        val flags = u8(v, 0)
        // Flag bit 0 selects a 16-bit value. If the packet is too short for it, the 8-bit byte is
        // read instead.
        heartRate = if (flags and 0x01 != 0 && v.size >= 3) u16(v, 1) else u8(v, 1)
    }

    // Cycling power crank data: wall-clock timeout after which a stopped crank
    // reports 0 rpm instead of holding the last reading forever.
    private var lastCrankRevs = -1
    // Crank event time in 1/1024 s units, compared with the previous packet to get cadence.
    private var lastCrankTime = -1
    // Time of the last packet that showed new revolutions; it drives the 2.5 s zero-cadence
    // timeout.
    private var lastCrankChangeAt = 0L

    private fun parsePower(v: ByteArray) {
        // Instantaneous power sits at bytes 2–3, after the 16-bit flags.
        if (v.size < 4) return
        val flags = u16(v, 0)
        power = s16(v, 2).coerceAtLeast(0)
        var i = 4
        // Skips optional fields in their fixed order so i lands on the crank data.
        if (flags and 0x01 != 0) i += 1      // pedal power balance
        if (flags and 0x04 != 0) i += 2      // accumulated torque
        if (flags and 0x10 != 0) i += 6      // wheel revolution data
        if (flags and 0x20 != 0 && v.size >= i + 4) {
            // Crank revolution data: cumulative revs + last event time (1/1024 s).
            val revs = u16(v, i)
            val time = u16(v, i + 2)
            val now = SystemClock.elapsedRealtime()
            if (lastCrankRevs >= 0) {
                // The masks handle 16-bit counter wraparound: revs going from 65535 to 1 gives
                // dRevs 2.
                val dRevs = (revs - lastCrankRevs) and 0xFFFF
                val dTime = (time - lastCrankTime) and 0xFFFF
                if (dRevs > 0 && dTime > 0) {
                    // dRevs 2 over dTime 2048 (2 s) gives 2*60*1024/2048 = 60 rpm, capped at 250.
                    cadence = (dRevs * 60.0 * 1024.0 / dTime).toInt().coerceIn(0, 250)
                    lastCrankChangeAt = now
                } else if (now - lastCrankChangeAt > 2500) {
                    // Packets keep arriving with no new revolutions for over 2.5 s, so the crank
                    // is treated as stopped.
                    cadence = 0
                }
            } else {
                // The first sample only sets the baseline and starts the timeout clock.
                lastCrankChangeAt = now
            }
            lastCrankRevs = revs
            lastCrankTime = time
        }
    }

    private fun parseIndoorBike(v: ByteArray) {
        if (v.size < 2) return
        val flags = u16(v, 0)
        var i = 2
        // This flag is inverted: bit 0 clear means speed is present. Units are 0.01 km/h, so 2550
        // gives 25.5.
        if (flags and 0x01 == 0) {           // instantaneous speed present
            if (v.size >= i + 2) speedKmh = u16(v, i) / 100.0
            // The offset advances even when the bytes are missing, so later fields are still
            // located correctly.
            i += 2
        }
        if (flags and 0x02 != 0) i += 2      // average speed
        if (flags and 0x04 != 0) {           // instantaneous cadence
            // Units are 0.5 rpm, so 180 gives 90. This overwrites cadence from the power path if
            // both are subscribed.
            if (v.size >= i + 2) cadence = u16(v, i) / 2
            i += 2
        }
        if (flags and 0x08 != 0) i += 2      // average cadence
        if (flags and 0x10 != 0) i += 3      // total distance (uint24)
        if (flags and 0x20 != 0) i += 2      // resistance level
        // Power is read only when its bytes are present; fields after power are not parsed.
        if (flags and 0x40 != 0 && v.size >= i + 2) {
            power = s16(v, i).coerceAtLeast(0)
        }
    }

}
