/*
 * Shows a temperature read through an NTAG5 tag and logs each reading back into the tag's own
 * memory. When a tag intent arrives, cardLogic gets the tag object and hands it to
 * executeReadWrite. That method reads the sensor through readTemperature, converts the value to
 * the unit chosen in the shared preferences and updates the text and the progress bar. It then
 * appends a timestamped record at the block index kept in block 0 and moves that index forward by
 * two. The view fields must be set by onCreateView before any intent is handled. WriteTestDataTask
 * writes numbered test records in the background by the same block-counter rules.
 */
package at.fenvaria.ntag5demoandroid.ui.lm75b

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import at.fenvaria.ntag5demo1.data.TemperatureData
import at.fenvaria.ntag5demoandroid.R
import at.fenvaria.ntag5demoandroid.util.NxpLibraryHelper
import at.fenvaria.ntag5demoandroid.util.TemperatureUtil

import com.nxp.nfclib.CardType
import com.nxp.nfclib.exceptions.NxpNfcLibException
import com.nxp.nfclib.icode.ICodeFactory
import com.nxp.nfclib.icode.INTAG5
import com.nxp.nfclib.utils.Utilities

import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.Date

class ReadWriteFragment : Fragment() {
    val TAG = javaClass.simpleName

    private lateinit var uidTextView: TextView
    private lateinit var blockCounterTextView: TextView
    private lateinit var temperatureTextView: TextView
    private lateinit var verticalProgressBar: ProgressBar
    private lateinit var warningTextView: TextView
    private lateinit var tagStatus: TextView

    /**
     * Declared, but nothing in this class assigns or starts it.
     */
    private var writeTestDataTask: WriteTestDataTask? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val mainView = inflater.inflate(R.layout.fragment_read_write, container, false)

        // The unit preference defaults to "C", so the !! only fails if a null was stored under
        // that key.
        val context = this.context!!
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val celsiusText = "C"
        val measurementMethod: String = preferences.getString("selected_measurement", celsiusText)!!

        tagStatus = mainView.findViewById(R.id.tagStatusTemp)
        temperatureTextView = mainView.findViewById(R.id.temperatureTextView)
        verticalProgressBar = mainView.findViewById(R.id.vertical_progressbar)

        // The bar's range is 0..120. TemperatureUtil maps a Celsius string onto it, and the bar
        // starts at the value for "0.0".
        verticalProgressBar.max = 120
        verticalProgressBar.progress = TemperatureUtil.getProgressBarValueFromTemperature("0.0")

        temperatureTextView.text = String.format(getString(R.string.temperature_format_string), 0.0, measurementMethod)

        return mainView
    }

    companion object {
        fun newInstance(): Fragment {
            return ReadWriteFragment()
        }
    }

    /**
     * Intents that are null are ignored.
     */
    fun processIntent(intent: Intent?) {
        Log.d(TAG, "PROCESS INTENT")
        if (intent != null) {
            cardLogic(intent)
        }
    }

    private fun showWarning(warning: String) {
        warningTextView.visibility = View.VISIBLE
        warningTextView.text = warning
    }

    /**
     * Foreground dispatch runs only while the fragment is resumed. If NxpLibraryHelper.library is
     * null, both calls are skipped.
     */
    override fun onResume() {
        NxpLibraryHelper.library?.startForeGroundDispatch()
        super.onResume()
    }

    override fun onPause() {
        NxpLibraryHelper.library?.stopForeGroundDispatch()
        super.onPause()
    }

    private fun cardLogic(intent: Intent) {
        Log.d(TAG, "Tag Discovered")

        // If getCardType throws, the type stays UnknownCard. The type is only logged and does not
        // gate the NTAG5 handling below.
        var activeCardType: CardType? = CardType.UnknownCard
        try {
            activeCardType = NxpLibraryHelper.library?.getCardType(intent)

            Log.d(TAG, ("TAG: " + activeCardType?.tagName))

            // The tag object comes from the library's custom modules and is not derived from the
            // intent.
            val tag: INTAG5 = ICodeFactory.getInstance().getNTAG5(NxpLibraryHelper.library?.customModules)
            Log.d(TAG, "UID: " + Utilities.dumpBytes(tag.uid))

            val cardMemorySize = tag.totalMemory
            val blockSize = 4
            // totalMemory is treated as bytes. For example, 2048 bytes gives 512 blocks of 4
            // bytes.
            val totalBlocks = cardMemorySize / blockSize

            Log.d(TAG, "Memory:         $cardMemorySize")
            Log.d(TAG, "Total blocks:   $totalBlocks")
            // This figure is logged only. executeReadWrite works out its own limit with a
            // different formula.
            Log.d(TAG, "Writeable:      ${(totalBlocks - 2) / 2}")

            // The counter value returned here is discarded, so the call only touches the tag.
            NxpLibraryHelper.readBlockCounterNTAG5(tag)

            tagStatus.text = "activated"
            executeReadWrite(tag)

        } catch (e: Exception) {
            // Any failure here, including an I/O error in the read/write step that is not caught
            // there, is only logged. The status text is left unchanged.
            Log.e(TAG, e.message, e)
        }
    }

    private fun executeReadWrite(ntag5: INTAG5) {
        try {
            //Read temperature
            readTemperature(ntag5)

            // A null result means readTemperature has already logged the error and set the status
            // to "polling".
            var tempBytes: ByteArray? = readTemperature(ntag5)
            if (tempBytes == null) {
                Log.d(TAG, "Temperature ByteArray is null")
                return
            }

            var sharedTemperature: String? = TemperatureUtil.byteArrayTemperatureToCelsius(tempBytes)
            if (sharedTemperature == null) {
                Log.d(TAG, "Temperature is null!")
                return
            }
            val cardMemorySize = ntag5.totalMemory
            // Half of all blocks minus two. For example, 2048 bytes → 512 blocks → 256 − 2 = 254.
            val writeableBlock = (cardMemorySize / 4 / 2) - 2

            val context = this.context!!
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            val celsiusText = "C"
            val measurementMethod: String = preferences.getString("selected_measurement", celsiusText)!!

            sharedTemperature = sharedTemperature.replace(",", ".")
            val shownTemperature = when (measurementMethod) {
                "F" -> TemperatureUtil.celsiusToFahrenheit(sharedTemperature)
                "K" -> TemperatureUtil.celsiusToKelvin(sharedTemperature)
                else -> sharedTemperature
            }
            temperatureTextView.text = String.format(getString(R.string.temperature_format_string), shownTemperature.toDouble(), measurementMethod)
            // The progress bar always uses the Celsius value, whatever unit is displayed.
            verticalProgressBar.progress = TemperatureUtil.getProgressBarValueFromTemperature(sharedTemperature)

            //Read block counter (block 0)
            val byteBuffer = ByteBuffer.wrap(ntag5.readSingleBlock(2, 0))
            // ByteBuffer reads the block's first four bytes as a big-endian int, so the counter
            // lives in block 0.
            var currentBlockCounter = byteBuffer.int

            // Block 0 holds the counter itself, so a counter of 0 is moved to the first data
            // block.
            if (currentBlockCounter == 0) {
                Log.d(TAG, "Resetting block counter to 1")
                ntag5.writeSingleBlock(2, 0, byteArrayOf(0x00, 0x00, 0x00, 0x01))
                currentBlockCounter = 1
            }

            // For example, with a limit of 254, a counter of 254 or more wraps back to block 1,
            // and older records are overwritten from there.
            if(currentBlockCounter >= writeableBlock) {
                Log.d(TAG, "End of memory, resetting block counter")
                ntag5.writeSingleBlock(2, 0, byteArrayOf(0x00, 0x00, 0x00, 0x01))
                currentBlockCounter = 1
            }

            val date = Date()
            sharedTemperature = sharedTemperature.replace(',', '.')
            // The record stores the raw sensor bytes, not the converted string.
            val temperatureData = TemperatureData(date, tempBytes)

            Log.d(TAG, "TempDate:  " + temperatureData.timestamp.toString())
            Log.d(TAG, "TempValue: " + sharedTemperature)


            // The record is written before the counter, so a failure between the two calls leaves
            // the counter pointing at the block just written.
            ntag5.writeMultipleBlock(2, currentBlockCounter.toByte(), temperatureData.toByteArray())
            Log.d(TAG, "Data write copmleted")
            // The counter moves forward by two blocks per record. Only its low byte is stored, in
            // the block's last byte, matching the big-endian read above.
            ntag5.writeSingleBlock(2, 0, byteArrayOf(0x00, 0x00, 0x00, (currentBlockCounter + 2).toByte()))
            Log.d(TAG, "Write blockcounter complete")

        }
        catch (e: IOException) {
            Log.d(TAG, "Stop read&write due to IOException: ${e.message}")
            tagStatus.text = "polling"
        }
        catch (e: NxpNfcLibException) {
            Log.d(TAG, "Stop read&write due to NxpNfcLibException: ${e.message}")
            tagStatus.text = "polling"
        }
        catch (e: Exception) {
            Log.d(TAG, "Stop read&write due to Exception: ${e.message}")
            tagStatus.text = "polling"
        }
    }

    /**
     * The request flag 0x02 is sent with every command. One byte is read from I2C address 0x48,
     * and the same count is then read from SRAM at offset 0.
     */
    private fun readTemperature(ntag5: INTAG5): ByteArray? {
        val requestFlags: Byte = 0x02
        val i2cSlaveAddress: Byte = 0x48
        val nrBytesToRead: Byte = 0x01

        try {
            // This starts the tag's I2C master read. The data then comes out of the tag's SRAM,
            // which is why two commands are needed.
            val readI2C = ntag5.readI2C(requestFlags, i2cSlaveAddress, nrBytesToRead)
            Log.d(TAG, ("I2C Master READ cmd sent: " + Utilities.dumpBytes(readI2C)))

            val result = ntag5.readSRAM(requestFlags, 0, nrBytesToRead)
            Log.d(TAG, ("Bytes recieved from SRAM: " + Utilities.dumpBytes(result)))

            return result

        }
        catch (e: IOException) {
            Log.d(TAG, "Stop read&write due to IOException: ${e.message}")
            tagStatus.text = "polling"
        }
        catch (e: NxpNfcLibException) {
            Log.d(TAG, "Stop read&write due to NxpNfcLibException: ${e.message}")
            tagStatus.text = "polling"
        }

        // This is reached only after one of the two caught exceptions. Other exception types go to
        // the caller.
        return null
    }

    /**
     * The views and the context are held through weak references, so every use goes through get()
     * and checks for null.
     */
    private class WriteTestDataTask(
        val ntag5: INTAG5,
        val tagStatus: WeakReference<TextView>,
        val blockCounterTextView: WeakReference<TextView>,
        val context: WeakReference<Context>) : AsyncTask<Int, Unit, Int>() {

        val TAG = javaClass.simpleName

        override fun doInBackground(vararg params: Int?): Int {
            // The first argument is the number of records to write. It must be present and
            // non-null, or !! throws.
            val nrRecords = params.first()!!

            var result = -1

            // The loop stops at the first failed write. The task returns the last counter written,
            // or −1. If the record count is 0, the loop never runs and the result stays −1.
            for (index in 0 until nrRecords) {
                result = executeTestWrite(ntag5, index)

                if(result == -1) {
                    break
                }
            }

            return result
        }

        override fun onPostExecute(result: Int?) {
            if(result != null) {
                // This runs on the UI thread. It changes the status only if the view still exists.
                if(result == -1) { // error or tag withdrawn
                    val textView = tagStatus.get()
                    textView?.text = "polling"
                }
            }

            super.onPostExecute(result)
        }

        private fun executeTestWrite(ntag5: INTAG5, index : Int) : Int{
            try {
                var blockCounter = NxpLibraryHelper.readBlockCounterNTAG5(ntag5)

                Log.d(TAG, "Block Counter:  $blockCounter")

                val cardMemorySize = ntag5.totalMemory
                // The limit here is total blocks minus two, which is larger than the one
                // executeReadWrite uses. For example, 2048 bytes → 512 − 2 = 510, so the counter
                // wraps at 509 or more.
                val writeableBlockcounter = (cardMemorySize / 4) - 2

                if(blockCounter >= (writeableBlockcounter - 1)) {
                    Log.d(TAG, "End of memory, resetting block counter")
                    ntag5.writeSingleBlock(2, 0, byteArrayOf(0x00, 0x00, 0x00, 0x01))
                    blockCounter = 1
                    Log.d(TAG, "Block Counter: " + blockCounter)
                }

                val date = Date()

                val byteBuffer = ByteBuffer.allocate(4) // only the lower 2 bytes are used

                // Each test value is (index + 1) × 128. Index 0 gives 0x00000080 and index 1 gives
                // 0x00000100.
                byteBuffer.putInt((index + 1) * 128)
                val intByteArray = byteBuffer.array()
                // The two low bytes of the big-endian int come first, then two zero bytes. For
                // example, 128 becomes [0x00, 0x80, 0x00, 0x00].
                val byteValueArray = byteArrayOf(intByteArray[2], intByteArray[3], 0x00, 0x00)

                val testDataByteArray = TemperatureData(date, byteValueArray).toByteArray()

                Log.d(TAG, "Written Date: $date")
                // The log converts the full four-byte int buffer, not the array that is written.
                Log.d(TAG, "Written Temp: " + TemperatureUtil.byteArrayTemperatureToCelsius(intByteArray))
                Log.d(TAG, "Data size: " + testDataByteArray.size)

                ntag5.writeMultipleBlock(2, blockCounter.toByte(), testDataByteArray)
                ntag5.writeSingleBlock(2, 0, byteArrayOf(0x00, 0x00, 0x00, (blockCounter + 2).toByte()))

                toastOnMainThread("Test data write complete!")

                // On success this returns the new counter value, which is the counter plus two.
                return blockCounter + 2
            }
            catch (e: IOException) {
                Log.d(TAG, "Stop test write due to exception: ${e.message}")
                return -1
            }
            catch (e: NxpNfcLibException) {
                Log.d(TAG, "Stop test write due to library exception: ${e.message}")
                return -1
            }
            catch (e: Exception) {
                Log.d(TAG, "Stop test write due to library exception: ${e.message}")
                return -1
            }
        }

        /**
         * This starts a new thread that prepares its own Looper and keeps it looping. The handler
         * callback shows the toast only while the context reference still resolves, and returns
         * true to mark the message as handled.
         */
        fun toastOnMainThread(message: String) {
            val thread = object : Thread() {
                override fun run() {
                    Looper.prepare()

                    Handler(Handler.Callback {
                        if (context.get() != null) {
                            Toast.makeText(context.get()!!, message, Toast.LENGTH_SHORT).show()
                        }
                        true
                    })

                    Looper.loop()
                }
            }
            thread.start()

        }
    }

}
