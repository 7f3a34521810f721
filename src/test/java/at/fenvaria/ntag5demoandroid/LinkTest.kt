package at.fenvaria.ntag5demoandroid

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import at.fenvaria.ntag5demoandroid.util.XYView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.Ntag5Tag
import java.nio.ByteBuffer

class LinkTest : ActivityTest() {
    private fun linkBoard(): Ntag5Tag {
        start()
        drawer(R.id.nav_link)
        return Ntag5Tag.linkBoard(uid(0x40))
    }

    private fun text(id: Int) = view<TextView>(id).text.toString()

    private fun eeprom(tag: Ntag5Tag) = tag.chip(Ntag5Tag.EEPROM).data

    private fun nxpLogo() = activity.resources.openRawResource(R.raw.nxp_gray).readBytes()

    /** Writes the chosen picture with the Write button and waits until the tag has it. */
    private fun write(tag: Ntag5Tag) {
        click(R.id.writeButton)
        present(tag)
        waitFor { ShadowToast.getTextOfLatestToast() == "LOGO WRITTEN!" }
        assertEquals(100, view<ProgressBar>(R.id.progressBar).progress)
    }

    @Test
    fun gyroShowsAccelerometerXAndYAsNumbersAndPoint() {
        val tag = linkBoard()
        val accelerometer = tag.chip(Ntag5Tag.ACCELEROMETER).data
        accelerometer[1] = 65
        accelerometer[3] = -26
        present(tag)
        idle(200)
        assertEquals(1.toByte(), accelerometer[0x2A])
        assertEquals("90", text(R.id.coordinateX))
        assertEquals("-36", text(R.id.coordinateY))
        assertEquals("activated", text(R.id.tagStatusLink))
        val xy = view<XYView>(R.id.xyView)
        val canvas = Canvas(Bitmap.createBitmap(xy.width, xy.height, Bitmap.Config.ARGB_8888))
        xy.draw(canvas)
        val point = shadowOf(canvas).getDrawnCircle(0)
        assertTrue(point.centerX > xy.width * 0.9f)
        assertTrue(point.centerY > xy.height / 2f && point.centerY < xy.height * 0.75f)
        accelerometer[1] = -100
        idle(200)
        assertEquals("-90", text(R.id.coordinateX))
        Ntag5Tag.takeAway()
        idle(200)
        assertEquals("polling", text(R.id.tagStatusLink))
    }

    @Test
    fun imageWritesTheNxpLogoWithHeaderAndReadsItBack() {
        val tag = linkBoard()
        tab(R.id.navigation_image)
        click(R.id.photo2)
        val logo = nxpLogo()
        assertEquals("${logo.size * 8 / 1000} kbit", text(R.id.dataSize))
        assertTrue(view<ImageView>(R.id.imageView).drawable is BitmapDrawable)
        assertEquals(View.GONE, view<View>(R.id.photo2).visibility)
        write(tag)
        assertEquals(0xA7.toByte(), eeprom(tag)[0])
        assertEquals(logo.size, ByteBuffer.wrap(eeprom(tag), 1, 4).int)
        assertArrayEquals(logo, eeprom(tag).copyOfRange(5, 5 + logo.size))
        assertEquals(0.toByte(), eeprom(tag)[5 + logo.size])
        assertNull(activity.logoToWrite)
        assertEquals(View.VISIBLE, view<View>(R.id.photo2).visibility)

        click(R.id.image_read_button)
        assertNull(view<ImageView>(R.id.imageView).drawable)
        idle(500)
        assertArrayEquals(logo, activity.logoToWrite)
        assertTrue(view<ImageView>(R.id.imageView).drawable is BitmapDrawable)
        assertEquals(View.INVISIBLE, view<View>(R.id.data_transfer_layout).visibility)
    }

    @Test
    fun imageTakesAPictureOrNothingAndReportsATagWithoutLogo() {
        val tag = linkBoard()
        tab(R.id.navigation_image)
        present(tag)
        idle(100)
        assertEquals("NO LOGO FOUND!", ShadowToast.getTextOfLatestToast())
        Ntag5Tag.takeAway()
        idle(100)

        click(R.id.photo)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        idle()
        val picture = activity.logoToWrite!!
        assertEquals(View.VISIBLE, view<View>(R.id.delete_image).visibility)
        click(R.id.delete_image)
        assertNull(activity.logoToWrite)
        assertEquals("0 kbit", text(R.id.dataSize))
        assertEquals(View.VISIBLE, view<View>(R.id.photo).visibility)
        assertEquals(View.GONE, view<View>(R.id.writeButton).visibility)

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        write(tag)
        assertEquals(picture.size, ByteBuffer.wrap(eeprom(tag), 1, 4).int)
        assertArrayEquals(picture, eeprom(tag).copyOfRange(5, 5 + picture.size))
    }

    @Test
    fun imageRefusesAHeaderWithAnImpossibleLength() {
        val tag = linkBoard()
        tab(R.id.navigation_image)
        eeprom(tag)[0] = 0xA7.toByte()
        ByteBuffer.wrap(eeprom(tag), 1, 4).putInt(0x10000)
        present(tag)
        idle(100)
        assertEquals("NO LOGO FOUND!", ShadowToast.getTextOfLatestToast())
        assertNull(activity.logoToWrite)
    }

    @Test
    fun settingsShowTheHarvestingVoltageAndWriteTheChosenOne() {
        val tag = linkBoard()
        tab(R.id.navigation_settings)
        tag.config(0x3D)[0] = 3
        present(tag)
        idle(200)
        assertTrue(view<View>(R.id.voltage_2_4).isSelected)
        assertEquals(R.id.voltage_2_4, activity.selectedEnergyHarvestingMode)
        assertArrayEquals(ByteArray(4), tag.config(0xAA))
        click(R.id.voltage_1_8)
        idle(200)
        assertArrayEquals(byteArrayOf(1, 0, 0, 0), tag.config(0x3D))
        assertArrayEquals(byteArrayOf(0xE7.toByte(), 0, 0, 0), tag.config(0xAA))
        assertTrue(view<View>(R.id.voltage_1_8).isSelected)
        assertFalse(view<View>(R.id.voltage_2_4).isSelected)
        click(R.id.voltage_off)
        idle(200)
        assertArrayEquals(ByteArray(4), tag.config(0x3D))
    }
}
