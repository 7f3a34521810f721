/*
 * Lets the user set a delay, either by typing it or by stepping it up or down by 50, and stores it
 * in delayValue on the hosting MainActivity. onResume fills the field from delayValue and onPause
 * writes typed text back, so the value survives leaving the screen. The same two callbacks also
 * enable and disable the activity's NFC foreground dispatch.
 */
package at.fenvaria.ntag5demoandroid.ui.switch_card

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.fragment.app.Fragment

import at.fenvaria.ntag5demoandroid.MainActivity
import at.fenvaria.ntag5demoandroid.R

import co.ceryle.radiorealbutton.RadioRealButton
import co.ceryle.radiorealbutton.RadioRealButtonGroup

class SwitchSettingsFragment : Fragment() {

    companion object {
        fun newInstance() = SwitchSettingsFragment()
    }

    private var switchSettingsFragment: View? = null

    var radioGroup: RadioRealButtonGroup? = null
    var etDelay: EditText? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        switchSettingsFragment = inflater.inflate(R.layout.fragment_switch_settings, container, false)
        etDelay = switchSettingsFragment!!.findViewById(R.id.delay)
        radioGroup = switchSettingsFragment!!.findViewById(R.id.delay_stepper_radio_group)

        radioGroup!!.setOnClickedButtonListener(object : RadioRealButtonGroup.OnClickedButtonListener {
            override fun onClickedButton(button: RadioRealButton, buttonPosition: Int) {
                // An empty field is treated as 250; any other text is parsed, and non-numeric text
                // makes parseInt throw.
                var delay = 250
                if(etDelay!!.text.toString().isNotEmpty()) {
                    delay = Integer.parseInt(etDelay!!.text.toString())
                }
                when (button.id) {
                    R.id.increase ->  {
                        // A step applies only if the result stays within 100–500: 450 becomes 500,
                        // but 500 stays unchanged. A typed 700 cannot be increased, yet it can be
                        // decreased to 650. When a step would cross a bound, neither the field nor
                        // delayValue changes.
                        if(delay + 50 <= 500) {
                            delay += 50
                            etDelay!!.setText(delay.toString())
                            (activity as MainActivity).delayValue = delay
                        }
                    }
                    R.id.decrease -> {
                        if(delay - 50 >= 100) {
                            delay -= 50
                            etDelay!!.setText(delay.toString())
                            (activity as MainActivity).delayValue = delay
                        }
                    }
                }
            }
        })

        return switchSettingsFragment
    }



    override fun onPause() {
        // The typed value is stored without the 100–500 check that the stepper applies.
        val delayText = etDelay!!.text.toString()
        // An empty field keeps the previously stored delay
        if (delayText.isNotEmpty()) {
            (activity as MainActivity).delayValue = Integer.parseInt(delayText)
        }
        (activity as MainActivity).adapter!!.disableForegroundDispatch(activity!!)
        super.onPause()
    }

    override fun onResume() {
        // The field is refreshed from the activity before dispatch is enabled, so a value saved in
        // onPause reappears here.
        etDelay!!.setText((activity as MainActivity).delayValue.toString())
        (activity as MainActivity).adapter!!.enableForegroundDispatch(activity!!, (activity as MainActivity).pendingIntent, (activity as MainActivity).mFilters, (activity as MainActivity).mTechLists)
        super.onResume()
    }
}
