/*
 * Shows a group of voltage buttons and, when MainActivity's energy-harvesting flag is on, passes
 * the clicked choice to the activity by storing the button's view id and raising
 * changeHarvestingMode. It also turns NFC foreground dispatch on while this screen is resumed and
 * off when it pauses, using the adapter, pending intent, filters and tech lists held by
 * MainActivity.
 */
package at.fenvaria.ntag5demoandroid.ui.link

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import at.fenvaria.ntag5demoandroid.MainActivity
import at.fenvaria.ntag5demoandroid.R
import co.ceryle.radiorealbutton.RadioRealButton
import co.ceryle.radiorealbutton.RadioRealButtonGroup

class LinkSettingsFragment : Fragment() {

    /**
     * Root view, assigned in onCreateView; it and the button fields stay null until then.
     */
    var linkSettingsFragment: View? = null

    var radioGroup: RadioRealButtonGroup? = null
    var voltage_off: RadioRealButton? = null
    var voltage_1_8: RadioRealButton? = null
    var voltage_2_4: RadioRealButton? = null
    var voltage_3: RadioRealButton? = null

    companion object {
        fun newInstance(): LinkSettingsFragment {
            return LinkSettingsFragment()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        linkSettingsFragment = inflater.inflate(R.layout.fragment_link_settings, container, false)

        radioGroup = linkSettingsFragment!!.findViewById(R.id.voltageRadioGroup)

        voltage_off = linkSettingsFragment!!.findViewById(R.id.voltage_off)
        voltage_1_8 = linkSettingsFragment!!.findViewById(R.id.voltage_1_8)
        voltage_2_4 = linkSettingsFragment!!.findViewById(R.id.voltage_2_4)
        voltage_3 = linkSettingsFragment!!.findViewById(R.id.voltage_3)

        radioGroup!!.setOnClickedButtonListener(object :
            RadioRealButtonGroup.OnClickedButtonListener {
            override fun onClickedButton(button: RadioRealButton, position: Int) {
                // Clicks are ignored while the activity flag is false; what gets stored is the
                // clicked button's view id, not its position in the group.
                if ((activity as MainActivity).energyHarvestingCheckChangeListener) {
                    (activity as MainActivity).selectedEnergyHarvestingMode = button.id
                    (activity as MainActivity).changeHarvestingMode = true
                }
            }
        })



        return linkSettingsFragment
    }

    /**
     * Tag intents reach the activity only while this fragment is resumed; the host must be a
     * MainActivity with a non-null adapter, or the cast or !! throws.
     */
    override fun onResume() {
        (activity as MainActivity).adapter!!.enableForegroundDispatch(activity!!, (activity!! as MainActivity).pendingIntent, (activity!! as MainActivity).mFilters, (activity!! as MainActivity).mTechLists)
        super.onResume()
    }

    /**
     * Disabled before super.onPause, pairing with the enable done in onResume.
     */
    override fun onPause() {
        (activity as MainActivity).adapter!!.disableForegroundDispatch(activity!!)
        super.onPause()
    }

}
