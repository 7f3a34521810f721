package at.fenvaria.ntag5demoandroid

import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import standin.Ntag5Tag

class SwitchTest : ActivityTest() {
    private val off = byteArrayOf(0x04, 0, 0, 0)
    private val on = byteArrayOf(0x84.toByte(), 0, 0, 0)
    private val pwm = byteArrayOf(0x06, 0x04, 0, 0)
    private val levels = listOf(byteArrayOf(0, 0, 0, 0), byteArrayOf(0, 0, 0x54, 0),
        byteArrayOf(0, 0, 0xA8.toByte(), 0), byteArrayOf(0, 0, 0xFF.toByte(), 0))

    private fun switchBoard(): Ntag5Tag {
        start()
        drawer(R.id.nav_switch)
        return Ntag5Tag.switchBoard(uid(0x30))
    }

    private fun bulb() = view<View>(R.id.lightBulbFill)

    private fun delay() = view<EditText>(R.id.delay)

    @Test
    fun actionButtonLightsTheBulbWhilePressed() {
        val tag = switchBoard()
        present(tag)
        idle(100)
        assertEquals("activated", view<TextView>(R.id.tagStatusSwitch).text.toString())
        assertEquals(View.INVISIBLE, bulb().visibility)
        tag.setButtonPressed(true)
        idle(100)
        assertEquals(View.VISIBLE, bulb().visibility)
        tag.setButtonPressed(false)
        idle(100)
        assertEquals(View.INVISIBLE, bulb().visibility)
        tag.setButtonPressed(true)
        Ntag5Tag.takeAway()
        idle(100)
        assertEquals(View.INVISIBLE, bulb().visibility)
        assertEquals("polling", view<TextView>(R.id.tagStatusSwitch).text.toString())
    }

    @Test
    fun ledButtonsWriteModeAndBrightnessOnTheNextPoll() {
        val tag = switchBoard()
        tab(R.id.navigation_led)
        present(tag)
        click(R.id.led33)
        assertEquals(0.33f, bulb().alpha)
        idle(100)
        assertArrayEquals(pwm, tag.config(0xA3))
        assertArrayEquals(levels[1], tag.config(0xA5))
        click(R.id.led66)
        idle(100)
        assertArrayEquals(levels[2], tag.config(0xA5))
        assertEquals(0.66f, bulb().alpha)
        click(R.id.ledOn)
        idle(100)
        assertArrayEquals(on, tag.config(0xA3))
        assertEquals(1f, bulb().alpha)
        click(R.id.ledOff)
        idle(100)
        assertArrayEquals(off, tag.config(0xA3))
        assertEquals(View.INVISIBLE, bulb().visibility)
    }

    @Test
    fun loopCyclesFourLevelsWithTheDelayFromSettings() {
        val tag = switchBoard()
        tab(R.id.navigation_settings)
        click(R.id.increase)
        tab(R.id.navigation_led)
        present(tag)
        click(R.id.loop)
        idle(150)
        for (level in 0..7) {
            assertArrayEquals(levels[level % 4], tag.config(0xA5))
            assertEquals(listOf(0f, 0.33f, 0.66f, 1f)[level % 4], bulb().alpha)
            idle(300)
        }
        assertArrayEquals(pwm, tag.config(0xA3))
    }

    @Test
    fun delayStepperKeepsWithinBoundsAndTypedValueIsTakenOnLeaving() {
        switchBoard()
        tab(R.id.navigation_settings)
        assertEquals("250", delay().text.toString())
        click(R.id.increase)
        assertEquals("300", delay().text.toString())
        assertEquals(300, activity.delayValue)
        delay().setText("500")
        click(R.id.increase)
        assertEquals("500", delay().text.toString())
        click(R.id.decrease)
        assertEquals(450, activity.delayValue)
        delay().setText("100")
        click(R.id.decrease)
        assertEquals("100", delay().text.toString())
        assertEquals(450, activity.delayValue)
        delay().setText("400")
        tab(R.id.navigation_led)
        assertEquals(400, activity.delayValue)
        tab(R.id.navigation_settings)
        assertEquals("400", delay().text.toString())
        delay().setText("")
        tab(R.id.navigation_led)
        assertEquals(400, activity.delayValue)
        tab(R.id.navigation_settings)
        delay().setText("")
        click(R.id.increase)
        assertEquals(300, activity.delayValue)
    }

    @Test
    fun gpioScreenWritesLedModeAndBrightness() {
        val tag = switchBoard()
        tab(R.id.navigation_gpio)
        present(tag)
        click(R.id.ledOn)
        idle(100)
        assertArrayEquals(on, tag.config(0xA3))
        view<SeekBar>(R.id.ledBrightness).progress = 2
        idle(100)
        assertArrayEquals(levels[2], tag.config(0xA5))
        view<SeekBar>(R.id.ledBrightness).progress = 0
        idle(100)
        assertArrayEquals(levels[0], tag.config(0xA5))
        click(R.id.ledOff)
        idle(100)
        assertArrayEquals(off, tag.config(0xA3))
        click(R.id.ledPwd)
        idle(600)
        assertArrayEquals(pwm, tag.config(0xA3))
        assertArrayEquals(levels[2], tag.config(0xA5))
        assertEquals("activated", view<TextView>(R.id.tagStatusSwitch).text.toString())
    }
}
