/*
 * Shows a scanned card's UID and manufacturer in two text views, which are public so the hosting
 * MainActivity can fill them. While the fragment is visible, it also controls the activity's NFC
 * foreground dispatch: it turns it on in onResume using the activity's pending intent, filters and
 * tech lists, and turns it off in onPause.
 */
package at.fenvaria.ntag5demoandroid.ui.showcard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import at.fenvaria.ntag5demoandroid.MainActivity
import at.fenvaria.ntag5demoandroid.R

class CardFragment: Fragment() {
    private var root: View? = null
    var uidTextView: TextView? = null
    var manufacturerTextView: TextView? = null

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.cardfragment, container, false)
        uidTextView = root!!.findViewById(R.id.uidTextView)
        manufacturerTextView = root!!.findViewById(R.id.manufacturerTextView)
        return root
    }

    companion object {
        fun newInstance(): CardFragment {
            return CardFragment()
        }
    }

    /**
     * The host must be MainActivity with a non-null adapter, or this throws. Dispatch stays
     * enabled until onPause runs.
     */
    override fun onResume() {
        (activity as MainActivity).adapter!!.enableForegroundDispatch(activity!!, (activity!! as MainActivity).pendingIntent, (activity!! as MainActivity).mFilters, (activity!! as MainActivity).mTechLists)
        super.onResume()
    }

    override fun onPause() {
        (activity as MainActivity).adapter!!.disableForegroundDispatch(activity!!)
        super.onPause()
    }

    fun clearText() {
        // The safe calls make clearText do nothing before onCreateView has assigned the views.
        uidTextView?.setText(null)
        manufacturerTextView?.setText(null)
    }

}
