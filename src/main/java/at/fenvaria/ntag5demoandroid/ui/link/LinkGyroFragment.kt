/*
 * Inflates the gyro link screen and stores its three coordinate text views and its XYView in
 * public nullable fields, which onCreateView fills. While the fragment is resumed, it turns on NFC
 * foreground dispatch through the host MainActivity's adapter, pending intent, filters and tech
 * lists, and it turns dispatch off again on pause.
 */
package at.fenvaria.ntag5demoandroid.ui.link

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import at.fenvaria.ntag5demoandroid.MainActivity
import at.fenvaria.ntag5demoandroid.R
import at.fenvaria.ntag5demoandroid.util.XYView

class LinkGyroFragment : Fragment() {

    private var linkGyroFragment: View? = null

    /**
     * Stays null until onCreateView has run, and also stays null if the layout has no view with
     * this id.
     */
    var xyView : XYView? = null

    var coordinateX: TextView? = null
    var coordinateY: TextView? = null
    var coordinateZ: TextView? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        linkGyroFragment = inflater.inflate(R.layout.fragment_link_gyro, container, false)

        coordinateX = linkGyroFragment!!.findViewById(R.id.coordinateX)
        coordinateY = linkGyroFragment!!.findViewById(R.id.coordinateY)
        coordinateZ = linkGyroFragment!!.findViewById(R.id.coordinateZ)
        xyView = linkGyroFragment!!.findViewById(R.id.xyView)

        return linkGyroFragment
    }

    /**
     * Throws if the host is not a MainActivity or if its adapter is null.
     */
    override fun onResume() {
        // Deliver NFC tag intents to the activity while this fragment is in the foreground
        (activity as MainActivity).adapter!!.enableForegroundDispatch(activity!!, (activity!! as MainActivity).pendingIntent, (activity!! as MainActivity).mFilters, (activity!! as MainActivity).mTechLists)

        super.onResume()
    }

    /**
     * Foreground dispatch must be disabled before the activity finishes pausing, so this call
     * comes before super.onPause.
     */
    override fun onPause() {
        (activity as MainActivity).adapter!!.disableForegroundDispatch(activity!!)
        super.onPause()
    }

    companion object {
        fun newInstance() = LinkGyroFragment()
    }


}
