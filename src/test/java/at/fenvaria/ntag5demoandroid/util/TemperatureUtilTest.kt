/*
 * Checks TemperatureUtil's conversions: raw sensor bytes to Celsius text, Celsius text to
 * Fahrenheit and Kelvin, and Celsius text to a progress bar value. The celsius helper turns ints
 * into bytes and swaps commas for dots, so expected strings use dots whatever separator the result
 * has.
 */
package at.fenvaria.ntag5demoandroid.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TemperatureUtilTest {
    private fun celsius(vararg bytes: Int) =
        TemperatureUtil.byteArrayTemperatureToCelsius(ByteArray(bytes.size) { bytes[it].toByte() })?.replace(",", ".")

    @Test
    fun lm75bRegisterReadsInBothLayoutsWithSign() {
        // as read from SRAM: MSB, LSB first
        assertEquals("25.50", celsius(0x19, 0x80, 0, 0))
        // Trailing bytes don't change the result when the first two bytes are not both zero.
        assertEquals("40.00", celsius(0x28, 0x00, 0x11, 0x22))
        // 0xF5C0 read as signed 16 bits is -2624, and -2624 / 256 = -10.25.
        assertEquals("-10.25", celsius(0xF5, 0xC0, 0, 0))
        assertEquals("125.00", celsius(0x7D, 0x00))
        assertEquals("-55.00", celsius(0xC9, 0x00))
        assertEquals("0.50", celsius(0x00, 0x80, 0, 0))
        // as stored in a record: 0, 0, MSB, LSB
        assertEquals("25.50", celsius(0, 0, 0x19, 0x80))
        assertEquals("-10.25", celsius(0, 0, 0xF5, 0xC0))
        assertEquals("-1.00", celsius(0, 0, 0xFF, 0x00))
        assertEquals("0.00", celsius(0, 0, 0, 0))
        assertNull(celsius(0x19))
        assertNull(TemperatureUtil.byteArrayTemperatureToCelsius(null))
    }

    @Test
    fun unitsConvertFromCelsiusWithDotOrComma() {
        assertEquals("77.90", TemperatureUtil.celsiusToFahrenheit("25.50"))
        assertEquals("-40.00", TemperatureUtil.celsiusToFahrenheit("-40,00"))
        assertEquals("313.15", TemperatureUtil.celsiusToKelvin("40.00"))
        assertEquals("262.90", TemperatureUtil.celsiusToKelvin("-10,25"))
    }

    @Test
    fun progressScaleRunsFromMinusTenToFortyWithinItsBounds() {
        assertEquals(0, TemperatureUtil.getProgressBarValueFromTemperature("-10.00"))
        // The span -10..40 maps onto 0..120: (0 + 10) / 50 × 120 = 24, and 25.50 gives 85.2,
        // expected as 85.
        assertEquals(24, TemperatureUtil.getProgressBarValueFromTemperature("0.0"))
        assertEquals(85, TemperatureUtil.getProgressBarValueFromTemperature("25,50"))
        assertEquals(120, TemperatureUtil.getProgressBarValueFromTemperature("40.00"))
        // Temperatures outside the span clamp to 0 and 120.
        assertEquals(0, TemperatureUtil.getProgressBarValueFromTemperature("-55.00"))
        assertEquals(120, TemperatureUtil.getProgressBarValueFromTemperature("125.00"))
    }
}
