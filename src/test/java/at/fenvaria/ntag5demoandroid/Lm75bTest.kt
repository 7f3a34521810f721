package at.fenvaria.ntag5demoandroid

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.github.mikephil.charting.charts.BarChart
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.Ntag5Tag
import java.nio.ByteBuffer

class Lm75bTest : ActivityTest() {
    private fun board(msb: Int, lsb: Int) = Ntag5Tag.lm75bBoard(uid(0x20)).apply { setTemperature(msb, lsb) }

    private fun Ntag5Tag.setTemperature(msb: Int, lsb: Int) {
        chip(Ntag5Tag.LM75B).data[0] = msb.toByte()
        chip(Ntag5Tag.LM75B).data[1] = lsb.toByte()
    }

    private fun unit(unit: String) =
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("selected_measurement", unit).commit()

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun block(tag: Ntag5Tag, block: Int) = tag.memory.copyOfRange(block * 4, block * 4 + 4)

    /** A record as ReadWriteFragment stores it: seconds, 0, 0, LM75B MSB, LSB. */
    private fun record(tag: Ntag5Tag, block: Int, seconds: Int, msb: Int, lsb: Int) {
        ByteBuffer.wrap(tag.memory, block * 4, 8).putInt(seconds).put(byteArrayOf(0, 0, msb.toByte(), lsb.toByte()))
    }

    @Test
    fun continuousReadShowsTemperatureEverySecondUntilTagIsLost() {
        start()
        unit("F")
        tab(R.id.navigation_read_write)
        tab(R.id.navigation_continous_read)
        val tag = board(0x19, 0x80)
        present(tag)
        waitFor { text(R.id.temperatureTextView) == "77.90 °F" }
        assertEquals(85, view<ProgressBar>(R.id.vertical_progressbar).progress)
        assertEquals("activated", text(R.id.tagStatusTemp))
        tag.setTemperature(0xF5, 0xC0)
        waitFor { text(R.id.temperatureTextView) == "13.55 °F" }
        assertEquals(0, view<ProgressBar>(R.id.vertical_progressbar).progress)
        Ntag5Tag.takeAway()
        waitFor { text(R.id.tagStatusTemp) == "Tag lost" }
    }

    @Test
    fun readWriteShowsTemperatureAndAppendsRecords() {
        start()
        tab(R.id.navigation_read_write)
        val tag = board(0x28, 0x00)
        val before = System.currentTimeMillis() / 1000
        present(tag)
        assertEquals("40.00 °C", text(R.id.temperatureTextView))
        assertEquals(120, view<ProgressBar>(R.id.vertical_progressbar).progress)
        assertArrayEquals(byteArrayOf(0, 0, 0, 3), block(tag, 0))
        val seconds = ByteBuffer.wrap(tag.memory, 4, 4).int
        assertEquals(before.toDouble(), seconds.toDouble(), 2.0)
        assertArrayEquals(byteArrayOf(0, 0, 0x28, 0), block(tag, 2))
        unit("F")
        tag.setTemperature(0x0C, 0x60)
        present(tag)
        assertEquals("54.28 °F", text(R.id.temperatureTextView))
        assertEquals(53, view<ProgressBar>(R.id.vertical_progressbar).progress)
        assertArrayEquals(byteArrayOf(0, 0, 0x0C, 0x60), block(tag, 4))
        assertArrayEquals(byteArrayOf(0, 0, 0, 5), block(tag, 0))
    }

    @Test
    fun readWriteStartsAgainAtBlockOneAtTheEndOfMemory() {
        start()
        tab(R.id.navigation_read_write)
        val tag = board(0x19, 0x80)
        tag.memory[3] = 253.toByte()
        present(tag)
        assertArrayEquals(byteArrayOf(0, 0, 0x19, 0x80.toByte()), block(tag, 254))
        assertArrayEquals(byteArrayOf(0, 0, 0, 255.toByte()), block(tag, 0))
        present(tag)
        assertArrayEquals(byteArrayOf(0, 0, 0x19, 0x80.toByte()), block(tag, 2))
        assertArrayEquals(byteArrayOf(0, 0, 0, 3), block(tag, 0))
        Ntag5Tag.takeAway()
        controller.newIntent(tag.discoveryIntent())
        idle()
        assertEquals("25.50 °C", text(R.id.temperatureTextView))
        assertArrayEquals(byteArrayOf(0, 0, 0, 3), block(tag, 0))
    }

    @Test
    fun historyListsRecordsNewestFirstAndDrawsThem() {
        start()
        unit("C")
        tab(R.id.navigation_history)
        assertEquals(View.VISIBLE, view<View>(R.id.history_info_layout).visibility)
        val tag = board(0, 0)
        record(tag, 1, 1_600_000_000, 0x19, 0x80)
        record(tag, 3, 1_700_000_000, 0xF5, 0xC0)
        record(tag, 5, 1_650_000_000, 0x28, 0x00)
        present(tag)
        val list = view<ListView>(R.id.historyListView)
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(View.GONE, view<View>(R.id.history_info_layout).visibility)
        assertEquals(3, list.adapter.count)
        val rows = (0..2).map { list.adapter.getView(it, null, list) }
        assertEquals(listOf("-10.25 °C", "40.00 °C", "25.50 °C"),
            rows.map { it.findViewById<TextView>(R.id.historyTemperature).text.toString() })
        val date = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM)
        assertEquals(date.format(java.util.Date(1_700_000_000_000)), rows[0].findViewById<TextView>(R.id.historyDate).text.toString())
        val bars = view<BarChart>(R.id.historyBarChart).data.getDataSetByIndex(0).values
        assertEquals(listOf(-10.25f, 40f, 25.5f), bars.map { it.y })

        present(board(0, 0))
        assertEquals(View.VISIBLE, list.visibility)
        assertEquals(View.GONE, view<View>(R.id.history_info_layout).visibility)
        assertEquals(0, list.adapter.count)
    }

    @Test
    fun settingsKeepUnitAndFormatMemory() {
        start()
        tab(R.id.navigation_settings)
        click(R.id.formatMemoryButton)
        assertEquals("Format memory interrupted.", ShadowToast.getTextOfLatestToast())
        click(R.id.radioButtonKelvin)
        assertEquals("K", PreferenceManager.getDefaultSharedPreferences(activity).getString("selected_measurement", null))
        click(R.id.radioButtonFahrenheit)
        assertEquals("F", PreferenceManager.getDefaultSharedPreferences(activity).getString("selected_measurement", null))

        val written = mutableListOf<Int>()
        val tag = object : Ntag5Tag(uid(0x20), 2048) {
            override fun writeSingleBlock(flags: Byte, block: Byte, data: ByteArray) {
                written.add(block.toInt() and 0xFF)
                super.writeSingleBlock(flags, block, data)
            }
        }
        tag.memory[3] = 7
        record(tag, 1, 1_600_000_000, 0x19, 0x80)
        record(tag, 5, 1_600_000_100, 0x19, 0x80)
        present(tag)
        click(R.id.formatMemoryButton)
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.memory_format_complete) }
        assertArrayEquals(byteArrayOf(0, 0, 0, 1), block(tag, 0))
        assertArrayEquals(ByteArray(1020), tag.memory.copyOfRange(4, 1024))
        assertEquals(View.GONE, view<View>(R.id.format_progress).visibility)
        // each block that a one-byte address reaches is cleared once, the counter last
        assertEquals((1..255).toList() + 0, written)
        view<ProgressBar>(R.id.format_progress).run { assertEquals(max, progress) }

        Ntag5Tag.takeAway()
        click(R.id.formatMemoryButton)
        waitFor { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.memory_format_interrupted) }

        click(R.id.quad_logo)
        val target = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(activity.getString(R.string.quad_homepage), target.dataString)
    }
}
