/*
 * Shows a live temperature read over NFC from an NTAG5 tag, refreshing about once per second. The
 * hosting activity passes tag intents to processIntent, which leads to cardLogic. cardLogic builds
 * an INTAG5, does one raw read, then starts a worker thread. On each pass the worker calls
 * readSensor, saves the Celsius string in temperature, and posts updateSensorData to the
 * main-thread handler, which converts to the chosen unit and updates the text and bar.
 * onCreateView must run before any intent arrives, because it creates the views, handler and
 * runnable that later steps use.
 */
package at.fenvaria.ntag5demoandroid.ui.lm75b

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import at.fenvaria.ntag5demoandroid.R
import at.fenvaria.ntag5demoandroid.util.NxpLibraryHelper
import at.fenvaria.ntag5demoandroid.util.TemperatureUtil
import com.nxp.nfclib.CardType
import com.nxp.nfclib.exceptions.NxpNfcLibException
import com.nxp.nfclib.icode.ICodeFactory
import com.nxp.nfclib.icode.INTAG5
import com.nxp.nfclib.utils.Utilities
import java.io.IOException

class ContinuousReadFragment : Fragment() {

    /**
     * Taken from the runtime class's simple name and used as the tag for every Log call here.
     */
    val TAG = this::class.java.simpleName
    val GAUGE_START_VALUE = "-10"
    val GAUGE_END_VALUE = "40"

    private var loopButton: Button? = null

    private lateinit var tagStatus: TextView
    private lateinit var temperatureTextView: TextView
    private var uidTextView: TextView? = null
    private lateinit var verticalProgressBar: ProgressBar
    private lateinit var warningTextView: TextView

    /**
     * Milliseconds the worker sleeps after each read, so 1000 gives roughly one reading per second
     * plus the NFC round-trip time.
     */
    private var loopDelay = 1000L
    /**
     * Holds the last Celsius string. The worker thread writes it and updateSensorData reads it on
     * the main thread; it starts as "0.0" to match the initial display.
     */
    private var temperature = "0.0"
    /**
     * Unit letter, one of "C", "F" or "K". It is reloaded from preferences in both onCreateView
     * and onResume so that a change in settings takes effect on return.
     */
    private var temperatureMeasurement = "C"

    private var continueReading = true

    /**
     * Created in onCreateView, so the no-argument Handler binds to that thread's Looper. Runnables
     * posted from the worker therefore run on the UI thread.
     */
    lateinit var handler: Handler
    lateinit var readSensorThread: Thread
    lateinit var updateSensorData: Runnable

    companion object {
        fun newInstance(): Fragment {
            return ContinuousReadFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_continous_read, container, false)

        temperatureMeasurement = PreferenceManager.getDefaultSharedPreferences(context!!)
            .getString("selected_measurement", "C")!!

        tagStatus = view.findViewById(R.id.tagStatusTemp)

        temperatureTextView = view.findViewById(R.id.temperatureTextView)

        verticalProgressBar = view.findViewById(R.id.vertical_progressbar)

        // The bar's range is 0 to 120. ProgressBar clamps any value from TemperatureUtil to this
        // range.
        verticalProgressBar.max = 120

        verticalProgressBar.setProgress(TemperatureUtil.getProgressBarValueFromTemperature("0.0"))
        temperatureTextView.text =
            String.format(getString(R.string.temperature_format_string), 0.0, temperatureMeasurement)

        handler = Handler()
        // Runs on the main thread after each worker read. Any unit other than F or K falls back to
        // showing the raw Celsius value, and the bar is always fed the Celsius string whatever
        // unit is shown.
        updateSensorData = object : Runnable {
            override fun run() {
                val adaptedTemperature = when (temperatureMeasurement) {
                    "C" -> temperature
                    "F" -> TemperatureUtil.celsiusToFahrenheit(temperature)
                    "K" -> TemperatureUtil.celsiusToKelvin(temperature)
                    else -> temperature
                }
                // The comma is replaced because the string may use a decimal comma, so "21,5"
                // becomes 21.5. A NumberFormatException keeps the previous display. getString
                // throws IllegalStateException if the fragment is detached when a late post runs.
                try {
                    // the temperature string may not be a valid number
                    temperatureTextView.text =
                        String.format(
                            getString(R.string.temperature_format_string),
                            adaptedTemperature.replace(",", ".").toDouble(),
                            temperatureMeasurement
                        )
                    verticalProgressBar.progress =
                        TemperatureUtil.getProgressBarValueFromTemperature(temperature)
                } catch (ex: NumberFormatException) {
                    Log.d(TAG, "Error parsing temperature value: ${ex.message}")
                } catch (e: IllegalStateException) {
                    Log.d(TAG, "Fragment not attached to a context: ${e.message}")
                }
            }
        }

        return view
    }

    /**
     * Entry point for NFC intents from the activity; a null intent is ignored.
     */
    fun processIntent(intent: Intent?) {
        if (intent == null) return
        cardLogic(intent)
    }

    private fun showWarning(warning: String) {
        warningTextView.visibility = TextView.VISIBLE
        warningTextView.text = warning
    }

    override fun onResume() {
        temperatureMeasurement = PreferenceManager.getDefaultSharedPreferences(context!!)
            .getString("selected_measurement", "C")!!

        // Foreground dispatch sends tag intents to this screen only while it is resumed and is
        // stopped again in onPause.
        NxpLibraryHelper.library?.startForeGroundDispatch()

        super.onResume()
    }

    override fun onPause() {
        Log.d(TAG, "On Pause")

        // The null token removes every pending post. The interrupt wakes the worker from
        // Thread.sleep, and its catch block then posts tagLostRunnable after this removal.
        handler.removeCallbacksAndMessages(null)
        // The guard is needed because the thread exists only after a tag has been handled.
        if (this::readSensorThread.isInitialized) {
            readSensorThread.interrupt()
        }
        NxpLibraryHelper.library?.stopForeGroundDispatch()

        super.onPause()
    }

    /**
     * Posted by the worker when its loop ends with any exception.
     */
    var tagLostRunnable: Runnable = object : Runnable {
        override fun run() {
            try {
                tagStatus.text = "Tag lost"
            } catch (e: IllegalStateException) {
                Log.d(TAG, "Fragment not attached to a context: ${e.message}")
            }
        }
    }

    /**
     * The card type is only logged. The NTAG5 object comes from the library's custom modules, and
     * any exception here is logged and ends handling of this intent.
     */
    private fun cardLogic(intent: Intent) {
        Log.d(TAG, "Tag Discovered")
        var type: CardType? = CardType.UnknownCard
        try {
            type = NxpLibraryHelper.library?.getCardType(intent)
            Log.d(TAG, "TAG: " + type?.tagName)

            val tag = ICodeFactory.getInstance().getNTAG5(
                NxpLibraryHelper.library?.customModules
            )

            Log.d(TAG, "UID: " + Utilities.dumpBytes(tag.uid))

            // On I/O or library errors readTemperature returns null and shows "Tag lost", but
            // cardLogic still goes on to start the loop.
            readTemperature(tag)

            executeLoop(tag)
        } catch (e: Exception) {
            Log.e(TAG, e.message ?: e.toString())
        }
    }

    /**
     * Catches only what fails while creating or starting the thread on the calling thread. Errors
     * inside the loop are handled by the worker's own catch, and every path returns false.
     */
    private fun executeLoop(ntag5: INTAG5): Boolean {
        try {
            readSensorThread = Thread(Runnable {
                try {
                    // Each pass reads, posts a UI update, then sleeps, so the display trails the
                    // tag by at most one read.
                    while (continueReading) {
                        executeReadLoop(ntag5)
                        handler.post(updateSensorData)
                        Thread.sleep(loopDelay)
                    }
                } catch (e: Exception) {
                    // Rethrown after posting, so the lost-tag status is queued before the thread
                    // ends.
                    handler.post(tagLostRunnable)
                    throw e
                }
            })

            readSensorThread.setUncaughtExceptionHandler { _, ex -> throw ex }
            readSensorThread.start()
        } catch (e: IOException) {
            Log.d(TAG, "Stop loop due to IOException: " + e.message)
            tagStatus.text = "polling"
            return false
        } catch (e: NxpNfcLibException) {
            Log.d(TAG, "Stop loop due to NxpNfcLibException: " + e.message)
            tagStatus.text = "polling"
            return false
        } catch (e: Exception) {
            Log.d(TAG, "Stop loop due to Exception: " + e.message)
            tagStatus.text = "polling"
            return false
        }

        // Set as soon as the thread starts, before its first read finishes.
        tagStatus.text = "activated"
        return false
    }

    @Throws(IOException::class, NxpNfcLibException::class)
    private fun executeReadLoop(ntag5: INTAG5): Boolean {
        return readSensor(ntag5)
    }

    @Throws(IOException::class, NxpNfcLibException::class)
    private fun readSensor(ntag5: INTAG5): Boolean {
        // The I2C read call runs first, so the SRAM read that follows returns the bytes it
        // fetched, as the two log messages state.
        val readI2CResponse = ntag5.readI2C(2.toByte(), 0x48.toByte(), 0x01.toByte())
        Log.d(TAG, "I2C Master READ cmd sent: " + Utilities.dumpBytes(readI2CResponse))
        val readSramResponse = ntag5.readSRAM(2.toByte(), 0x00.toByte(), 0x01.toByte())
        Log.d(TAG, "Bytes recieved from SRAM: " + Utilities.dumpBytes(readSramResponse))

        Log.d(TAG, "Byte length: " + readSramResponse.size)

        // The first two SRAM bytes hold the LM75B register, as ReadWriteFragment reads it
        this.temperature = TemperatureUtil.byteArrayTemperatureToCelsius(readSramResponse)!!
        return true
    }

    /**
     * Performs the same two calls as readSensor without converting the result. It returns the raw
     * SRAM bytes, or null after setting the status to "Tag lost".
     */
    private fun readTemperature(ntag5: INTAG5): ByteArray? {
        val i2cWriteRegister = 0x48.toByte()
        val sramAddress = 0x00.toByte()

        try {
            val writeResponse =
                ntag5.readI2C(2.toByte(), i2cWriteRegister, 0x01.toByte())
            Log.d(
                TAG,
                "I2C Master READ cmd sent: " + Utilities.dumpBytes(writeResponse)
            )

            val readSramResponse = ntag5.readSRAM(2.toByte(), sramAddress, 0x01.toByte())
            Log.d(
                TAG,
                "Bytes recieved from SRAM: " + Utilities.dumpBytes(readSramResponse)
            )

            return readSramResponse
        } catch (e: IOException) {
            Log.d(TAG, "Stop read&write due to IOException: " + e.message)
            tagStatus.text = "Tag lost"
        } catch (e: NxpNfcLibException) {
            Log.d(TAG, "Stop read&write due to NxpNfcLibException: " + e.message)
            tagStatus.text = "Tag lost"
        }

        return null
    }

}
