/*
 * Shows a button and two light-bulb image layers for the switch demo and exposes them as public
 * fields for other code to update. The fields stay null until onCreateView inflates the layout.
 * While this fragment is resumed, it turns on NFC foreground dispatch on MainActivity's adapter
 * using the activity's pending intent, filters and tech lists, and it turns dispatch off again in
 * onPause.
 */
package at.fenvaria.ntag5demoandroid.ui.switch_card

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.Fragment
import at.fenvaria.ntag5demoandroid.MainActivity
import at.fenvaria.ntag5demoandroid.R

class SwitchActionButtonFragment: Fragment() {

    private var switchActionButtonFragment: View? = null
    /**
     * Null before onCreateView runs, so callers must null-check it or be sure the view exists.
     */
    var actionButton: Button? = null
    var lightBulb: ImageView? = null
    var lightBulbFill: ImageView? = null

    companion object {
        fun newInstance(): SwitchActionButtonFragment =
            SwitchActionButtonFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        switchActionButtonFragment = inflater.inflate(R.layout.fragment_switch_action_button, container, false)
        actionButton = switchActionButtonFragment!!.findViewById(R.id.actionButton)
        lightBulb = switchActionButtonFragment!!.findViewById(R.id.lightBulb)
        lightBulbFill = switchActionButtonFragment!!.findViewById(R.id.lightBulbFill)
        return switchActionButtonFragment
    }

    /**
     * Foreground dispatch may only be enabled while the activity is in the foreground. Tag intents
     * then go to MainActivity instead of to other apps.
     */
    override fun onResume() {
        (activity as MainActivity).adapter!!.enableForegroundDispatch(activity!!, (activity!! as MainActivity).pendingIntent,
            (activity!! as MainActivity).mFilters, (activity!! as MainActivity).mTechLists)
        super.onResume()
    }

    /**
     * Dispatch must be disabled before the activity leaves the foreground, which pairs this call
     * with the enable in onResume.
     */
    override fun onPause() {
        (activity as MainActivity).adapter!!.disableForegroundDispatch(activity!!)
        super.onPause()
    }
}
