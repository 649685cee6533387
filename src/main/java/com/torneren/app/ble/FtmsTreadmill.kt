package com.torneren.app.ble

import kotlin.text.Regex
import kotlin.text.RegexOption

object FtmsTreadmill {
    /**
     * Reads one byte as unsigned, 0..255.
     */
    fun u8(v: ByteArray, i: Int): Int = v[i].toInt() and 0xff
    /**
     * Little-endian: the low byte comes first.
     */
    fun u16(v: ByteArray, i: Int): Int = u8(v, i) or (u8(v, i + 1) shl 8)
    /**
     * Sign-extends the 16-bit value, so 0xfffe gives -2.
     */
    private fun s16(v: ByteArray, i: Int): Int = u16(v, i).toShort().toInt()

    fun decode(v: ByteArray): TreadmillData? {
        if (v.size < 2) return null
        val flags = u16(v, 0)
        var cur = 2

        // Returns the field's offset only if its flag says present and it fits. The offset still
        // advances on overrun, so the length check at the end still rejects the packet.
        fun field(bit: Int, size: Int, inverted: Boolean = false): Int? {
            val active = flags and (1 shl bit) != 0
            if (active == inverted) return null
            val at = cur
            cur += size
            return if (cur <= v.size) at else null
        }

        // Bit 0 is inverted: speed is present unless this bit is set.
        val sp = field(0, 2, true)?.let { u16(v, it) }
        // 0xffff means unknown. Units are 0.01 km/h, so 1050 gives 10.5.
        val speed = if (sp == 0xffff) null else sp?.div(100.0)
        field(1, 2) // unused, only advances the offset

        val d = field(2, 3)
        // Three bytes, little-endian, read as a 24-bit value.
        val distanceMeters = d?.let { u16(v, it) or (u8(v, it + 2) shl 16) }

        val inclineAt = field(3, 4)
        val inc = inclineAt?.let { s16(v, it) }
        // 0x7fff means unknown. Units are 0.1, so -25 gives -2.5. Only the first 2 of the 4 bytes
        // are read.
        val incline = if (inc == 0x7fff) null else inc?.div(10.0)

        // Unused fields, only advance the offset.
        field(4, 4)
        field(5, 1); field(6, 1)
        field(7, 5)

        val heartRateByte = field(8, 1)?.let { u8(v, it) }
        // 0 and 255 are treated as no reading.
        val hr = heartRateByte?.takeIf { it in 1..254 }

        // Unused fields, only advance the offset.
        field(9, 1)
        field(10, 2)
        field(11, 2)
        field(12, 4)

        // If the flagged fields run past the packet, the packet is invalid.
        if (cur > v.size) return null

        // The presence flags let merge tell a field sent as unknown apart from one left out.
        return TreadmillData(speed, distanceMeters, incline, hr, inclineAt != null, sp != null)
    }

    /** Keeps the previous values for fields the packet does not carry. */
    fun merge(previous: TreadmillData, packet: TreadmillData): TreadmillData = TreadmillData(
        speed = if (packet.speedPresent) packet.speed else previous.speed,
        distanceMeters = packet.distanceMeters ?: previous.distanceMeters,
        incline = if (packet.inclinePresent) packet.incline else previous.incline,
        heartRate = packet.heartRate ?: previous.heartRate,
    )

    /**
     * Bytes are signed, so 0xff arrives as -1. An empty value gives null.
     */
    fun interruption(value: ByteArray): TreadmillInterruption? = when (value.firstOrNull()?.toInt()) {
        1, -1 -> TreadmillInterruption.CONTROL_LOST
        3 -> TreadmillInterruption.BELT_STOPPED
        // 0x02 only counts when the second byte is 1 or 2.
        2 -> value.getOrNull(1)?.toInt()?.takeIf { it in 1..2 }?.let { TreadmillInterruption.BELT_STOPPED }
        else -> null // every other value is ignored.
    }

    /**
     * Six bytes, little-endian: min, max, step. A min above max or a zero step gives null.
     */
    fun range(v: ByteArray, signed: Boolean): TreadmillRange? {
        if (v.size < 6) return null
        val min = if (signed) s16(v, 0) else u16(v, 0)
        val max = if (signed) s16(v, 2) else u16(v, 2)
        val step = u16(v, 4)
        return if (min <= max && step > 0) TreadmillRange(min, max, step) else null
    }

    /**
     * A missing or short payload counts as a treadmill. Otherwise bit 0 of the 16-bit value at
     * offset 1 decides.
     */
    fun advertisedAsTreadmill(payload: ByteArray?): Boolean =
        payload == null || payload.size < 3 || u16(payload, 1) and 1 != 0

    fun model(name: String, simulated: Boolean): String = when {
        simulated -> "simulated"
        // Checked before the Domyos prefix so the more specific model wins. Word boundaries stop
        // matches inside longer tokens.
        Regex("""\bT900D\b""", RegexOption.IGNORE_CASE).containsMatchIn(name) -> "domyos_t900d"
        name.startsWith("Domyos", ignoreCase = true) -> "domyos"
        else -> "other"
    }
}
