package com.torneren.app.ble

/** Treadmill control commands expressed as raw FTMS control-point bytes. */
class TreadmillCommand private constructor(val bytes: ByteArray) {
    val opcode get() = bytes[0].toInt()
    val stopsBelt get() = opcode == 8
    /** Commands which can put the belt in motion. */
    val movesBelt get() = opcode == 2 || opcode == 3 || opcode == 7

    companion object {
        val request = TreadmillCommand(byteArrayOf(0))
        val start = TreadmillCommand(byteArrayOf(7))
        val stop = TreadmillCommand(byteArrayOf(8, 1))
        val pause = TreadmillCommand(byteArrayOf(8, 2))
        fun speed(units: Int) = target(2, units)
        fun incline(units: Int) = target(3, units)
        private fun target(op: Int, units: Int) =
            TreadmillCommand(byteArrayOf(op.toByte(), units.toByte(), (units shr 8).toByte()))
    }
}
