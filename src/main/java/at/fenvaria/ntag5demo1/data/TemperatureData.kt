/*
 * Holds a raw temperature reading with a timestamp, ordered by time, and turns it into an 8-byte
 * record: big-endian seconds, two zero bytes, then two temperature bytes.
 */
package at.fenvaria.ntag5demo1.data

import java.nio.ByteBuffer
import java.util.Date

class TemperatureData(var timestamp: Date, var temperature: ByteArray) : Comparable<TemperatureData> {
    override fun compareTo(other: TemperatureData): Int {
        return this.timestamp.compareTo(other.timestamp)
    }

    // Seconds since epoch (4 bytes) followed by two zero bytes and the first two temperature bytes
    fun toByteArray(): ByteArray {
        // Truncates to whole seconds; ByteBuffer writes big-endian.
        val timeByteArray = ByteBuffer.allocate(4).putInt((timestamp.time / 1000).toInt()).array()
        // Pads to four bytes; more than four throws BufferOverflowException.
        val temperatureByteArray = ByteBuffer.allocate(4).put(temperature).array()
        val temperatureBlock = byteArrayOf(0, 0, temperatureByteArray[0], temperatureByteArray[1])
        return timeByteArray + temperatureBlock
    }

    fun getByteArrayFromInt(number: Int) : ByteArray {
        val out = Array<Byte>(4, init = {0})
        var remaining = number
        for (index in 0 until out.size) {
            out[index] = (remaining and 0xff).toByte()
            remaining = remaining shr 8
        }
        // Bytes are filled least significant first and then reversed, so 0x01020304 becomes [1, 2,
        // 3, 4].
        out.reverse()
        return out.toByteArray()
    }
}
