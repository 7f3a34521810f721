/*
 * Shows the link screen and ties it to MainActivity. While this fragment is resumed,
 * MainActivity's adapter has foreground dispatch turned on with the activity's pending intent,
 * filters and tech lists. The harvesting-mode radio group writes the chosen id and a change flag
 * into MainActivity fields.
 */
package at.fenvaria.ntag5demoandroid.ui.link

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import at.fenvaria.ntag5demoandroid.MainActivity
import at.fenvaria.ntag5demoandroid.R
import at.fenvaria.ntag5demoandroid.util.XYView

class LinkFragment : Fragment() {

    private var linkFragment: View? = null

    var imageView: ImageView? = null

    var progressBar: ProgressBar? = null

    var cordinateX: TextView? = null

    var cordinateY: TextView? = null

    var cordinateZ: TextView? = null

    var dataSize: TextView? = null

    var dataSpeed: TextView? = null

    var xyView: XYView? = null

    var energyHarvesting: RadioGroup? = null //Option buttons for harvesting mode

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        linkFragment = inflater.inflate(R.layout.linkfragment, container, false)
        initLinkView()
        return linkFragment
    }

    /**
     * Enables dispatch before super.onResume. The host is cast to MainActivity, so another host
     * activity throws ClassCastException, and a null adapter throws NullPointerException.
     */
    override fun onResume() {
        (activity as MainActivity).adapter!!.enableForegroundDispatch(
            activity!!, (activity!! as MainActivity).pendingIntent, (activity!! as MainActivity).mFilters,
            (activity!! as MainActivity).mTechLists
        )
        super.onResume()
    }

    override fun onPause() {
        (activity as MainActivity).adapter!!.disableForegroundDispatch(activity!!)
        super.onPause()
    }

    // Sets up this fragment and it's view elements
    private fun initLinkView() {

        // Runs from onCreateView right after inflation, so linkFragment is non-null here.
        imageView = linkFragment!!.findViewById(R.id.imageView)

        progressBar = linkFragment!!.findViewById(R.id.progressBar)

        cordinateX = linkFragment!!.findViewById(R.id.cordinateX)

        cordinateY = linkFragment!!.findViewById(R.id.cordinateY)

        cordinateZ = linkFragment!!.findViewById(R.id.cordinateZ)

        energyHarvesting = linkFragment!!.findViewById(R.id.energyHarvesting)

        dataSize = linkFragment!!.findViewById(R.id.dataSize)

        dataSpeed = linkFragment!!.findViewById(R.id.dataSpeed)

        xyView = linkFragment!!.findViewById(R.id.xyView)

        // Checks made while MainActivity's energyHarvestingCheckChangeListener flag is false are
        // ignored. Otherwise the checked button id is stored and changeHarvestingMode is set to
        // true.
        energyHarvesting!!.setOnCheckedChangeListener({ _, checkedId ->
            if ((activity as MainActivity).energyHarvestingCheckChangeListener) {
                (activity as MainActivity).selectedEnergyHarvestingMode = checkedId
                (activity as MainActivity).changeHarvestingMode = true
            }
        })
    }

    companion object {
        /**
         * Returns a new fragment with no arguments.
         */
        fun newInstance(): LinkFragment {
            return LinkFragment()
        }
    }
}
