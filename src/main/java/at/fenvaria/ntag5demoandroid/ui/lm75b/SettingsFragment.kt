/*
 * Lets the user pick a temperature unit, which is stored in the default shared preferences, and
 * clears the tag's block memory in the background. A click on the format button gets an INTAG5
 * from the library helper and starts a new FormatMemoryTask. That task sizes and shows the
 * progress bar on the UI thread, writes zero blocks on a worker thread while reporting progress,
 * then writes block 0 last and reports the outcome in a toast. onResume and onPause start and stop
 * foreground dispatch, and processIntent replaces the ntag5 reference when a tag intent arrives.
 */
package at.fenvaria.ntag5demoandroid.ui.lm75b

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import at.fenvaria.ntag5demoandroid.R
import at.fenvaria.ntag5demoandroid.util.NxpLibraryHelper

import com.nxp.nfclib.exceptions.NxpNfcLibException
import com.nxp.nfclib.icode.ICodeFactory
import com.nxp.nfclib.icode.INTAG5

import java.io.IOException
import java.lang.ref.WeakReference

/**
 * Settings screen: temperature unit selection and formatting of the tag memory.
 */
class SettingsFragment : Fragment(), RadioGroup.OnCheckedChangeListener {

    lateinit var radioButtonGroup: RadioGroup
    lateinit var radioButtonCelsius: RadioButton
    lateinit var radioButtonKelvin: RadioButton
    lateinit var radioButtonFahrenheit: RadioButton

    lateinit var formatMemoryButton: Button

    /**
     * Nullable and replaced on every format click and every processIntent call, so the task always
     * receives the most recently fetched instance.
     */
    var ntag5: INTAG5? = null
    /**
     * Assigned only in the format click handler, where a new task is built each time because an
     * AsyncTask instance can be executed only once.
     */
    private lateinit var memoryFormatTask: FormatMemoryTask

    lateinit var formatProgress: ProgressBar

    var quadLogo: ImageView? = null

    val TAG = this::class.java.simpleName

    /**
     * Holds the Context and progress bar through weak references so the task does not keep them
     * alive, which means every get() may return null once they are released. The progress values
     * are block counts and the result reports whether the whole format, counter reset included,
     * succeeded.
     */
    class FormatMemoryTask(
        val ntag5: INTAG5,
        val context: WeakReference<Context>,
        val formatProgress: WeakReference<ProgressBar>
    ) : AsyncTask<Unit, Int, Boolean>() {

        val TAG = this::class.java.simpleName

        override fun onPreExecute() {
            super.onPreExecute()
            // totalMemory is divided by 4 because each block holds 4 bytes, and a one-byte block
            // address reaches 256 blocks, so 2048 bytes gives a progress maximum of 256 blocks.
            val memorySize = minOf(ntag5.totalMemory / 4, 0x100)

            // This runs on the UI thread right after execute(), before any block is written.
            formatProgress.get()!!.max = memorySize
            formatProgress.get()!!.visibility = View.VISIBLE

        }

        override fun doInBackground(vararg params: Unit?): Boolean? {

            try {
                // a block number above 255 would wrap in the one-byte address
                val memorySize = minOf(ntag5.totalMemory / 4, 0x100)

                // block 0 holds the block counter and is reset separately afterwards
                for (block in 1..(memorySize - 1)) {

                    // A fresh four-byte zero array is created for every write.
                    val dataBlock = byteArrayOf(0x00, 0x00, 0x00, 0x00)

                    ntag5.writeSingleBlock(0x02.toByte(), block.toByte(), dataBlock)
                    Log.d(TAG, "Formatted Block: $block")
                    // Reports block + 1 so the bar reaches its max on the last block: with 128
                    // blocks, block 127 publishes 128.
                    publishProgress(block + 1)
                }

                Log.d(TAG, "Memory Format Complete")

                // Block 0 is written only if every loop write succeeded, because an exception
                // skips straight to the catch blocks, and the counter reset's result becomes the
                // task's result.
                return resetBlockCounter(ntag5)

            } catch (e: IOException) {
                Log.d(TAG, "Stop format memory due to IO exception: ${e.message}")
                toastOnMainThread("Format memory was interrupted!")
            } catch (e: NxpNfcLibException) {
                Log.d(TAG, "Stop format memory due to library exception: ${e.message}")
                toastOnMainThread("Format memory was interrupted!")
            } catch (e: Exception) {
                Log.d(TAG, "Stop format memory due to exception: ${e.message}")
                toastOnMainThread("Format memory was interrupted!")
            }
            return false
        }

        override fun onProgressUpdate(vararg values: Int?) {
            super.onProgressUpdate(*values)

            // values[0] is the single count passed to publishProgress; a bar that has already been
            // released is skipped silently.
            formatProgress.get()?.progress = values[0]!!
        }

        /**
         * Errors are only logged here and never rethrown; the result tells doInBackground whether
         * the counter was reset.
         */
        fun resetBlockCounter(ntag5: INTAG5): Boolean {
            try {
                // Written after all other blocks, and it does not publish progress.
                val dataBlock = byteArrayOf(0x00, 0x00, 0x00, 0x01)
                ntag5.writeSingleBlock(0x02.toByte(), 0x00.toByte(), dataBlock)
                Log.d(TAG, "Block counter reset")
                return true
            } catch (e: IOException) {
                Log.d(TAG, "Stop reset block counter due to IO exception: ${e.message}")
            } catch (e: NxpNfcLibException) {
                Log.d(TAG, "Stop reset block counter due to library exception: ${e.message}")
            } catch (e: Exception) {
                Log.d(TAG, "Stop reset block counter due to exception: ${e.message}")
            }
            return false
        }

        override fun onPostExecute(successful: Boolean?) {

            // Only an explicit false shows the interruption toast, and doInBackground always
            // returns a non-null value.
            if (successful == false) {

                if (context.get() != null)
                    Toast.makeText(context.get()!!, context.get()?.getString(R.string.memory_format_interrupted), Toast.LENGTH_SHORT).show()

            } else {
                if (context.get() != null)
                    Toast.makeText(context.get()!!, context.get()?.getString(R.string.memory_format_complete), Toast.LENGTH_SHORT).show()
            }

            // The bar is hidden whatever the outcome.
            formatProgress.get()?.visibility = View.GONE
            super.onPostExecute(successful)
        }

        fun toastOnMainThread(message: String) {

            object : Thread() {
                override fun run() {
                    Looper.prepare()

                    Handler(Looper.getMainLooper(), Handler.Callback {
                        if (context.get() != null)
                            Toast.makeText(context.get()!!, message, Toast.LENGTH_SHORT).show()

                        return@Callback true
                    })

                    Looper.loop()
                }
            }.start()
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.settings_fragment, container, false)

        radioButtonGroup = view.findViewById(R.id.temperatureMeasurementRadioGroup)
        radioButtonCelsius = view.findViewById(R.id.radioButtonCelsius)
        radioButtonKelvin = view.findViewById(R.id.radioButtonKelvin)
        radioButtonFahrenheit = view.findViewById(R.id.radioButtonFahrenheit)

        formatProgress = view.findViewById(R.id.format_progress)

        formatMemoryButton = view.findViewById(R.id.formatMemoryButton)

        quadLogo = view.findViewById(R.id.quad_logo)

        // The listener is attached before the saved unit is checked, so the restore below also
        // fires onCheckedChanged and writes the same value back.
        radioButtonGroup.setOnCheckedChangeListener(this)

        // A missing key defaults to Celsius, and a stored value matching none of the three codes
        // leaves the group as the layout set it.
        when (PreferenceManager.getDefaultSharedPreferences(context!!).getString(SELECTED_MEASUREMENT_KEY, MEASUREMENT_CELSIUS)!!) {
            MEASUREMENT_CELSIUS -> radioButtonGroup.check(R.id.radioButtonCelsius)
            MEASUREMENT_KELVIN -> radioButtonGroup.check(R.id.radioButtonKelvin)
            MEASUREMENT_FAHRENHEIT -> radioButtonGroup.check(R.id.radioButtonFahrenheit)
        }

        formatMemoryButton.setOnClickListener {
            try {

                // An NPE from the !! on ntag5 or context is caught below and only logged, with no
                // toast.
                ntag5 = ICodeFactory.getInstance().getNTAG5(NxpLibraryHelper.library?.getCustomModules())

                memoryFormatTask = FormatMemoryTask(
                    ntag5!!,
                    WeakReference(context!!),
                    WeakReference(formatProgress)
                )
                memoryFormatTask.execute()

            } catch (e: NxpNfcLibException) {
                Log.d(TAG, "Stop format memory due to exception: ${e.message}")
                Toast.makeText(context!!, "Format memory interrupted.", Toast.LENGTH_SHORT).show()
            } catch (e: NullPointerException) {
                Log.d(TAG, "Stop format memory due to exception: ${e.message}")
            }
        }

        // Opens the web page from a string resource through a chooser, so the user picks the app
        // that handles it.
        quadLogo?.setOnClickListener {

            val webpage = Uri.parse(getString(R.string.quad_homepage))
            val intent = Intent(Intent.ACTION_VIEW, webpage)

            val chooserIntent = Intent.createChooser(intent, getString(R.string.intent_chooser_title))

            startActivity(chooserIntent)
        }

        return view
    }

    /**
     * A null intent is ignored, the card type is only logged, and a NullPointerException leaves
     * ntag5 unchanged.
     */
    fun processIntent(intent: Intent?) {
        intent?.let {

            try {
                //new tag found
                Log.d(TAG, "TAG: ${NxpLibraryHelper.library?.getCardType(it)?.tagName}")

                ntag5 = ICodeFactory.getInstance().getNTAG5(NxpLibraryHelper.library?.getCustomModules())

            } catch (npe: NullPointerException) {
                //noop
            }
        }
    }

    /**
     * Reapplies the stored unit on every resume so the radio group matches preferences that may
     * have changed while the fragment was paused.
     */
    override fun onResume() {

        NxpLibraryHelper.library?.startForeGroundDispatch()

        when (PreferenceManager.getDefaultSharedPreferences(context!!).getString(SELECTED_MEASUREMENT_KEY, MEASUREMENT_CELSIUS)!!) {
            MEASUREMENT_CELSIUS -> radioButtonGroup.check(R.id.radioButtonCelsius)
            MEASUREMENT_KELVIN -> radioButtonGroup.check(R.id.radioButtonKelvin)
            MEASUREMENT_FAHRENHEIT -> radioButtonGroup.check(R.id.radioButtonFahrenheit)
        }

        super.onResume()
    }

    override fun onPause() {
        // Paired with the start in onResume, so dispatch is active only while the fragment is
        // resumed.
        NxpLibraryHelper.library?.stopForeGroundDispatch()
        super.onPause()
    }

    override fun onCheckedChanged(view: RadioGroup?, id: Int) {

        // Called both on user taps and on programmatic check() calls, and apply() writes the
        // preference asynchronously.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context!!)

        // Ids other than the three unit buttons are ignored.
        when (id) {
            R.id.radioButtonCelsius -> prefs.edit().putString(SELECTED_MEASUREMENT_KEY, MEASUREMENT_CELSIUS).apply()
            R.id.radioButtonFahrenheit -> prefs.edit().putString(SELECTED_MEASUREMENT_KEY, MEASUREMENT_FAHRENHEIT).apply()
            R.id.radioButtonKelvin -> prefs.edit().putString(SELECTED_MEASUREMENT_KEY, MEASUREMENT_KELVIN).apply()
        }
    }

    /**
     * The key and the single-letter codes are both written and read through these constants, so
     * the stored values stay consistent.
     */
    companion object {

        const val SELECTED_MEASUREMENT_KEY = "selected_measurement"

        const val MEASUREMENT_CELSIUS = "C"
        const val MEASUREMENT_FAHRENHEIT = "F"
        const val MEASUREMENT_KELVIN = "K"

        /**
         * Creates a fresh fragment with no arguments.
         */
        fun newInstance(): Fragment = SettingsFragment()
    }
}
