/*
 * Stand-in for real Bluetooth LE fitness devices, for tests under Robolectric: an FTMS smart
 * trainer, an FTMS treadmill and a heart-rate strap, built on Robolectric's Bluetooth shadows
 * (ShadowBluetoothAdapter, ShadowBluetoothLeScanner, ShadowBluetoothDevice, ShadowBluetoothGatt).
 * Each one advertises to running LE scans, accepts GATT connections, answers service discovery,
 * reads, notification subscriptions and control-point writes, and notifies its measurements from
 * a small model of its state (ERG power that settles on the target, a belt and an incline motor
 * that ramp to their targets). BleManager, BleLink and BleTreadmill run against it unchanged.
 */
package com.torneren.app.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_INDICATE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import kotlin.math.abs
import kotlin.math.cbrt
import kotlin.math.roundToInt
import org.robolectric.Shadows.shadowOf

/**
 * One device in radio range. While no central is connected it advertises [service] (with
 * [serviceData] when given) and its name to every running scan whose filters match; once a
 * connection is up it serves the GATT tree of [services] and runs [tick] once a second.
 */
abstract class StandInDevice(
    context: Context,
    val address: String,
    val name: String,
    private val service: UUID,
    private val serviceData: ByteArray? = null,
) {
    private val adapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    private val handler = Handler(Looper.getMainLooper())
    private val links = mutableListOf<Link>()

    /** Every value written to the control point, oldest first. */
    val controlWrites = mutableListOf<ByteArray>()

    init {
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { connected(it) }
        handler.post(object : Runnable {
            override fun run() {
                links.removeAll { shadowOf(it.gatt).isClosed }
                if (links.none { it.up }) advertise()
                tick()
                handler.postDelayed(this, 1000)
            }
        })
    }

    /** The GATT tree, fresh for each connection. */
    protected abstract fun services(): List<BluetoothGattService>

    /** One second of the device's life: move its state on and notify what it measures. */
    protected abstract fun tick()

    /** Handles a control-point write and returns the indication that answers it. */
    protected open fun control(value: ByteArray): ByteArray? = null

    /** Notifies (or indicates) [value] on [characteristic] to every central that enabled it. */
    protected fun notify(characteristic: UUID, value: ByteArray) = links.forEach { it.send(characteristic, value) }

    protected fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
        BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            characteristics.forEach { addCharacteristic(it) }
        }

    protected fun characteristic(uuid: UUID, properties: Int, value: ByteArray? = null) =
        BluetoothGattCharacteristic(uuid, properties, 0).apply {
            if (properties and (PROPERTY_NOTIFY or PROPERTY_INDICATE) != 0) {
                addDescriptor(BluetoothGattDescriptor(Uuids.CCCD, 0))
            }
            value?.let { setValue(it) }
        }

    private fun advertise() {
        val uuid = service.toString().substring(4, 8).toInt(16)
        val uuidBytes = byteArrayOf(uuid.toByte(), (uuid shr 8).toByte())
        val nameBytes = name.toByteArray()
        var packet = byteArrayOf(2, 0x01, 0x06, 3, 0x03) + uuidBytes
        serviceData?.let { packet += byteArrayOf((3 + it.size).toByte(), 0x16) + uuidBytes + it }
        packet += byteArrayOf((1 + nameBytes.size).toByte(), 0x09) + nameBytes
        val result = ScanResult(device, ScanRecord.parseFromBytes(packet), -60, SystemClock.elapsedRealtimeNanos())
        val scanner = adapter.bluetoothLeScanner ?: return
        for (scan in shadowOf(scanner).activeScans) {
            val callback: ScanCallback = scan.scanCallback() ?: continue
            if (scan.scanFilters().isEmpty() || scan.scanFilters().any { it.matches(result) }) {
                handler.post { callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
            }
        }
    }

    private fun connected(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val tree = services()
        tree.flatMap { it.characteristics }.forEach { shadow.allowCharacteristicNotification(it) }
        tree.forEach { shadow.addDiscoverableService(it) }
        val link = Link(gatt, shadow.gattCallback, tree)
        shadow.setGattCallback(link)
        // The link comes up a moment after the request, as over the air.
        handler.post { if (!shadow.isClosed) shadow.notifyConnection(address) }
    }

    /**
     * The device's end of one connection. The shadow hands it each GATT operation of the app; it
     * acts on it as the device, then answers the app's callback on the main looper, as the
     * Bluetooth stack does.
     */
    private inner class Link(
        val gatt: BluetoothGatt,
        private val app: BluetoothGattCallback,
        private val tree: List<BluetoothGattService>,
    ) : BluetoothGattCallback() {
        private val enabled = mutableSetOf<UUID>()
        val up get() = shadowOf(gatt).isConnected && !shadowOf(gatt).isClosed

        private fun answer(block: () -> Unit) {
            handler.post { if (!shadowOf(gatt).isClosed) block() }
        }

        fun send(uuid: UUID, value: ByteArray) {
            if (uuid !in enabled || !up) return
            val c = tree.flatMap { it.characteristics }.first { it.uuid == uuid }
            answer { app.onCharacteristicChanged(gatt, c, value) }
        }

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) {
            if (state == BluetoothProfile.STATE_CONNECTED) links += this else links -= this
            answer { app.onConnectionStateChange(g, status, state) }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) =
            answer { app.onServicesDiscovered(g, status) }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            answer { app.onCharacteristicRead(g, c, value, status) }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            // The client configuration descriptor switches notifications or indications on and off.
            if (d.value?.firstOrNull()?.toInt() == 0) enabled -= d.characteristic.uuid else enabled += d.characteristic.uuid
            answer { app.onDescriptorWrite(g, d, status) }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val value = c.value.copyOf()
            answer { app.onCharacteristicWrite(g, c, status) }
            if (c.uuid == Uuids.FTMS_CONTROL_POINT) {
                controlWrites += value
                control(value)?.let { send(c.uuid, it) }
            }
        }
    }

    protected companion object {
        fun u16(v: ByteArray, i: Int) = (v[i].toInt() and 0xFF) or ((v[i + 1].toInt() and 0xFF) shl 8)
        fun le16(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte())
        /** Moves [value] toward [goal] by at most [step]. */
        fun approach(value: Double, goal: Double, step: Double) =
            if (value < goal) minOf(goal, value + step) else maxOf(goal, value - step)
    }
}

/**
 * FTMS smart trainer. In ERG mode the brake settles the rider's power halfway to the target each
 * second; without a target the rider rides at [riderPower]. No pedalling means no power.
 */
class StandInTrainer(
    context: Context,
    address: String = "C0:FF:EE:00:00:01",
    name: String = "Stand-in trainer",
) : StandInDevice(context, address, name, Uuids.FTMS_SERVICE, byteArrayOf(0x01, 0x20, 0x00)) {
    /** What the rider does: the cadence pedalled, 0 when stopped. */
    var riderCadence = 90
    /** What the rider puts out with no ERG target. */
    var riderPower = 150
    var hasControl = false
        private set
    var targetPower: Int? = null
        private set
    var power = 0
        private set

    override fun services() = listOf(
        service(
            Uuids.FTMS_SERVICE,
            characteristic(Uuids.INDOOR_BIKE_DATA, PROPERTY_NOTIFY),
            characteristic(Uuids.FTMS_CONTROL_POINT, PROPERTY_WRITE or PROPERTY_INDICATE),
        )
    )

    override fun tick() {
        val wanted = if (riderCadence == 0) 0 else targetPower ?: riderPower
        val gap = wanted - power
        power = if (riderCadence == 0) 0 else power + if (abs(gap) <= 1) gap else gap / 2
        // Road speed from power against air drag: P = 0.24 v³.
        val speed = (cbrt(power / 0.24) * 360).roundToInt()
        // Flags: speed, cadence (1/2 rpm) and power present.
        notify(Uuids.INDOOR_BIKE_DATA, byteArrayOf(0x44, 0) + le16(speed) + le16(riderCadence * 2) + le16(power))
    }

    override fun control(value: ByteArray): ByteArray {
        val op = value[0].toInt() and 0xFF
        val result = when {
            op == 0x00 -> { hasControl = true; 1 }
            op != 0x01 && op != 0x05 -> 2          // op code not supported
            !hasControl -> 5                        // control not permitted
            op == 0x05 -> { targetPower = u16(value, 1); 1 }
            else -> { hasControl = false; targetPower = null; 1 }   // reset
        }
        return byteArrayOf(0x80.toByte(), op.toByte(), result.toByte())
    }
}

/**
 * FTMS treadmill. The belt runs toward its target speed at 1 km/h per second while started and
 * slows to a standstill at the same rate once stopped or paused; the incline motor moves 0.5 %
 * per second. [panelStart] and [panelStop] are the runner's buttons on the console.
 */
class StandInTreadmill(
    context: Context,
    address: String = "C0:FF:EE:00:00:02",
    name: String = "Stand-in treadmill",
) : StandInDevice(context, address, name, Uuids.FTMS_SERVICE, byteArrayOf(0x01, 0x01, 0x00)) {
    var hasControl = false
        private set
    var running = false
        private set
    /** Belt speed, km/h, and incline, %. */
    var speed = 0.0
        private set
    var incline = 0.0
        private set
    private var targetSpeed = 0         // 0.01 km/h
    private var targetIncline = 0       // 0.1 %
    private var meters = 0.0

    fun panelStart(kmh: Double) { targetSpeed = (kmh * 100).roundToInt(); running = true }
    fun panelStop() { running = false }

    override fun services() = listOf(
        service(
            Uuids.FTMS_SERVICE,
            // Features: total distance, inclination; targets: speed, inclination.
            characteristic(Uuids.FTMS_FEATURE, PROPERTY_READ, byteArrayOf(0x0C, 0, 0, 0, 0x03, 0, 0, 0)),
            characteristic(Uuids.FTMS_SPEED_RANGE, PROPERTY_READ, le16(SPEED.first) + le16(SPEED.last) + le16(10)),
            characteristic(Uuids.FTMS_INCLINE_RANGE, PROPERTY_READ, le16(INCLINE.first) + le16(INCLINE.last) + le16(5)),
            characteristic(Uuids.TREADMILL_DATA, PROPERTY_NOTIFY),
            characteristic(Uuids.FTMS_STATUS, PROPERTY_NOTIFY),
            characteristic(Uuids.FTMS_CONTROL_POINT, PROPERTY_WRITE or PROPERTY_INDICATE),
        )
    )

    override fun tick() {
        speed = approach(speed, if (running) targetSpeed / 100.0 else 0.0, 1.0)
        incline = approach(incline, targetIncline / 10.0, 0.5)
        meters += speed / 3.6
        // Flags: speed, total distance, inclination and ramp angle (unknown) present.
        val distance = meters.toInt()
        notify(
            Uuids.TREADMILL_DATA,
            byteArrayOf(0x0C, 0) + le16((speed * 100).roundToInt()) + le16(distance) + byteArrayOf((distance shr 16).toByte()) +
                le16((incline * 10).roundToInt()) + le16(0x7FFF),
        )
    }

    override fun control(value: ByteArray): ByteArray {
        val op = value[0].toInt() and 0xFF
        val result = when {
            op == 0x00 -> { hasControl = true; 1 }
            op !in listOf(0x02, 0x03, 0x07, 0x08) -> 2       // op code not supported
            !hasControl -> 5                                  // control not permitted
            op == 0x02 -> if (u16(value, 1) in SPEED) { targetSpeed = u16(value, 1); 1 } else 3
            op == 0x03 -> u16(value, 1).toShort().toInt().let { if (it in INCLINE) { targetIncline = it; 1 } else 3 }
            op == 0x07 -> { running = true; notify(Uuids.FTMS_STATUS, byteArrayOf(0x04)); 1 }
            value.getOrNull(1)?.toInt() in 1..2 -> {         // stop (1) or pause (2)
                running = false
                notify(Uuids.FTMS_STATUS, byteArrayOf(0x02, value[1]))
                1
            }
            else -> 3                                         // invalid parameter
        }
        return byteArrayOf(0x80.toByte(), op.toByte(), result.toByte())
    }

    private companion object {
        val SPEED = 100..1800       // 0.01 km/h
        val INCLINE = 0..150        // 0.1 %
    }
}

/** Heart-rate strap: notifies the wearer's heart rate, [bpm], once a second. */
class StandInHeartStrap(
    context: Context,
    address: String = "C0:FF:EE:00:00:03",
    name: String = "Stand-in HR strap",
) : StandInDevice(context, address, name, Uuids.HR_SERVICE) {
    var bpm = 128

    override fun services() = listOf(service(Uuids.HR_SERVICE, characteristic(Uuids.HR_MEASUREMENT, PROPERTY_NOTIFY)))

    override fun tick() = notify(Uuids.HR_MEASUREMENT, byteArrayOf(0x00, bpm.toByte()))
}
