package at.fenvaria.ntag5demoandroid.util

import java.text.DecimalFormat
import java.util.Locale

object TemperatureUtil {
    private const val GAUGE_START = -10.0
    private const val GAUGE_END = 40.0
    private const val PROGRESS_MAX = 120

    /**
     * Celsius with two decimals from the LM75B temperature register (MSB, LSB: 11 bits, two's
     * complement, left-aligned, 0.125 °C a step). The register stands in the first two bytes
     * (as read from SRAM) or, after two zero bytes, in the last two (as stored in a record).
     * Null when fewer than two bytes are given.
     */
    fun byteArrayTemperatureToCelsius(bytes: ByteArray?): String? {
        if (bytes == null || bytes.size < 2) return null
        val msb = if (bytes.size >= 4 && bytes[0].toInt() == 0 && bytes[1].toInt() == 0) 2 else 0
        val register = (bytes[msb].toInt() shl 8) or (bytes[msb + 1].toInt() and 0xFF)
        return DecimalFormat("0.00").format((register shr 5) * 0.125)
    }

    fun celsiusToFahrenheit(celsius: String): String = format(parse(celsius) * 9 / 5 + 32)

    fun celsiusToKelvin(celsius: String): String = format(parse(celsius) + 273.15)

    /** The bars' 0..120 scale: -10 °C at 0 and 40 °C at 120. */
    fun getProgressBarValueFromTemperature(celsius: String): Int {
        val value = (parse(celsius) - GAUGE_START) * PROGRESS_MAX / (GAUGE_END - GAUGE_START)
        return value.toInt().coerceIn(0, PROGRESS_MAX)
    }

    private fun parse(temperature: String) = temperature.replace(",", ".").toDouble()

    private fun format(temperature: Double) = String.format(Locale.US, "%.2f", temperature)
}
