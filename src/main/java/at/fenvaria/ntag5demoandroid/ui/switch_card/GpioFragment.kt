/*
 * Shows LED controls for a tag and exposes each control as a public field for MainActivity to
 * read. The seek bar is the only control given a listener here. Each of its progress changes is
 * turned into a four-byte brightness array stored on the activity, and the activity's
 * writeBrightness flag is raised. As in CardFragment, NFC foreground dispatch on the activity's
 * adapter is enabled in onResume and disabled in onPause. The views are looked up only after
 * inflation, so all the fields are null until onCreateView runs.
 */
package at.fenvaria.ntag5demoandroid.ui.switch_card

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.ToggleButton
import androidx.fragment.app.Fragment
import at.fenvaria.ntag5demoandroid.MainActivity
import at.fenvaria.ntag5demoandroid.R

class GpioFragment:Fragment() {
    private var gpioFragment: View? = null
    var actionButton: Button? = null
    var loop: ToggleButton? = null
    var ledBrightness: SeekBar? = null
    var ledPwd: RadioButton? = null
    var ledOn: RadioButton? = null
    var ledOff: RadioButton? = null
    var delayText: EditText? = null
    var tagStatus: TextView? = null


    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // gpioFragment must be set before initViewGpio, which dereferences it with !!.
        gpioFragment = inflater.inflate(R.layout.gpiofragment, container, false)

        initViewGpio()

        return gpioFragment
    }

    companion object {
        fun newInstance(): GpioFragment {
            return GpioFragment()
        }
    }

    /**
     * This needs the host to be MainActivity with a non-null adapter; otherwise it throws.
     */
    override fun onResume() {
        (activity as MainActivity).adapter!!.enableForegroundDispatch(activity!!, (activity!! as MainActivity).pendingIntent, (activity!! as MainActivity).mFilters, (activity!! as MainActivity).mTechLists)
        super.onResume()
    }

    override fun onPause() {
        (activity as MainActivity).adapter!!.disableForegroundDispatch(activity!!)
        super.onPause()
    }


    private fun initViewGpio(){

        actionButton = gpioFragment!!.findViewById(R.id.actionButton)
        ledOn = gpioFragment!!.findViewById(R.id.ledOn)
        ledOff = gpioFragment!!.findViewById(R.id.ledOff)
        ledPwd = gpioFragment!!.findViewById(R.id.ledPwd)
        ledBrightness = gpioFragment!!.findViewById(R.id.ledBrightness)
        loop = gpioFragment!!.findViewById(R.id.loop)
        delayText = gpioFragment!!.findViewById(R.id.delay)
        tagStatus = gpioFragment!!.findViewById(R.id.tagStatusSwitch)

        // fromUser is ignored, so changes made in code are forwarded just like user drags.
        ledBrightness!!.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                setLedBrigthness(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

    }

    /**
     * The new bytes are stored and writeBrightness is set to true on every call, even when the
     * level has not changed.
     */
    private fun setLedBrigthness(level: Int) {
        Log.i("NFC", "Set Brightnes: $level");
        // Levels 1 to 3 choose one of three preset arrays that differ only in the third byte. For
        // example, progress 2 stores {0, 0, 0xA8, 0}. Level 0 or any other value stores all zeros.
        when (level) {
            1 -> (activity as MainActivity).ledBrigthness = byteArrayOf(0, 0, 0x54, 0)
            2 -> (activity as MainActivity).ledBrigthness = byteArrayOf(0, 0, 0xA8.toByte(), 0)
            3 -> (activity as MainActivity).ledBrigthness = byteArrayOf(0, 0, 0xFF.toByte(), 0)
            else -> (activity as MainActivity).ledBrigthness = byteArrayOf(0, 0, 0, 0)
        }
        (activity as MainActivity).writeBrightness = true
    }
}
