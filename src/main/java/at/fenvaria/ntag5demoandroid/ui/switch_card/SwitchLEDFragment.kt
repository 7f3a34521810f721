/*
 * Shows LED-control buttons and forwards each tap to a matching handler on the host activity,
 * which must be MainActivity because every call casts to it. Views are looked up once in
 * onCreateView and kept in nullable fields. The fragment enables the activity's NFC foreground
 * dispatch on resume and disables it on pause. A private helper stores brightness bytes and a
 * write flag on the activity.
 */
package at.fenvaria.ntag5demoandroid.ui.switch_card

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import at.fenvaria.ntag5demoandroid.MainActivity
import at.fenvaria.ntag5demoandroid.R

import co.ceryle.radiorealbutton.RadioRealButton
import co.ceryle.radiorealbutton.RadioRealButtonGroup

class SwitchLEDFragment : Fragment() {

    companion object {
        fun newInstance() = SwitchLEDFragment()
    }

    private var switchLEDFragment: View? = null

    var radioGroup: RadioRealButtonGroup? = null
    var led33: RadioRealButton? = null
    var led66: RadioRealButton? = null
    var ledOn: RadioRealButton? = null
    var ledOff: RadioRealButton? = null
    var ledPwd: RadioRealButton? = null
    var lightBulb: ImageView? = null
    var lightBulbFill: ImageView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        switchLEDFragment = inflater.inflate(R.layout.fragment_switch_led, container, false)
        radioGroup = switchLEDFragment!!.findViewById(R.id.ledRadioGroup)
        led33 = switchLEDFragment!!.findViewById(R.id.led33)
        led66 = switchLEDFragment!!.findViewById(R.id.led66)
        // ledPwd comes from the view with id loop, the same id the listener below routes to
        // ledPwdClicked.
        ledPwd = switchLEDFragment!!.findViewById(R.id.loop)
        ledOff = switchLEDFragment!!.findViewById(R.id.ledOff)
        ledOn = switchLEDFragment!!.findViewById(R.id.ledOn)
        lightBulb = switchLEDFragment!!.findViewById(R.id.lightBulb)
        lightBulbFill = switchLEDFragment!!.findViewById(R.id.lightBulbFill)

        radioGroup!!.setOnClickedButtonListener(object : RadioRealButtonGroup.OnClickedButtonListener {
            override fun onClickedButton(button: RadioRealButton, buttonPosition: Int) {
                // Handlers are chosen by view id, not buttonPosition, so the order of buttons in
                // the layout does not matter; a click whose id matches none of these five does
                // nothing.
                when (button.id) {
                        R.id.led33 -> (activity as MainActivity).led33Clicked(button)
                        R.id.led66 -> (activity as MainActivity).led66Clicked(button)
                        R.id.ledOn -> (activity as MainActivity).ledOnClicked(button)
                        R.id.ledOff -> (activity as MainActivity).ledOffClicked(button)
                        R.id.loop -> (activity as MainActivity).ledPwdClicked(button)
                    }
                }
        })
        return switchLEDFragment
    }

    /**
     * Levels 1, 2 and 3 set only the third of four bytes, to 0x54, 0xA8 and 0xFF; any other level,
     * such as 0 or 4, stores all zeros. writeBrightness becomes true in every case, after the
     * bytes are stored.
     */
    private fun setLedBrigthness(level: Int) {

        Log.i("NFC", "Set Brightnes: " + level.toString())
        when(level) {
            1 -> (activity as MainActivity).ledBrigthness = byteArrayOf(0, 0, 0x54, 0)
            2 -> (activity as MainActivity).ledBrigthness = byteArrayOf(0, 0, 0xA8.toByte(), 0)
            3 -> (activity as MainActivity).ledBrigthness = byteArrayOf(0, 0, 0xFF.toByte(), 0)
            else -> (activity as MainActivity).ledBrigthness = byteArrayOf(0, 0, 0, 0)
        }
        (activity as MainActivity).writeBrightness = true
    }


    /**
     * NfcAdapter allows foreground dispatch only while the activity is in the foreground, so it is
     * enabled here and disabled again in onPause; adapter must be non-null or the !! throws.
     */
    override fun onResume() {
        (activity as MainActivity).adapter!!.enableForegroundDispatch(activity!!, (activity as MainActivity).pendingIntent, (activity as MainActivity).mFilters, (activity as MainActivity).mTechLists)
        super.onResume()
    }

    /**
     * Disabling before super.onPause keeps the call within the resumed period that NfcAdapter
     * requires.
     */
    override fun onPause() {
        (activity as MainActivity).adapter!!.disableForegroundDispatch(activity!!)
        super.onPause()
    }

}
