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
        // Must run after linkFragment is inflated, because it dereferences it with !!.
        initLinkView()
        return linkFragment
    }

    /**
     * Tag dispatch goes to MainActivity only while this fragment is resumed. This throws if the
     * host is not MainActivity or its adapter is null.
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

        // These casts throw if the layout lacks any of these views.
        imageView = linkFragment!!.findViewById(R.id.imageView) as ImageView

        progressBar = linkFragment!!.findViewById(R.id.progressBar) as ProgressBar

        cordinateX = linkFragment!!.findViewById(R.id.cordinateX) as TextView

        cordinateY = linkFragment!!.findViewById(R.id.cordinateY) as TextView

        cordinateZ = linkFragment!!.findViewById(R.id.cordinateZ) as TextView

        energyHarvesting = linkFragment!!.findViewById(R.id.energyHarvesting) as RadioGroup

        dataSize = linkFragment!!.findViewById(R.id.dataSize) as TextView

        dataSpeed = linkFragment!!.findViewById(R.id.dataSpeed) as TextView

        xyView = linkFragment!!.findViewById(R.id.xyView) as XYView

        // A new mode is forwarded only while MainActivity's energyHarvestingCheckChangeListener is
        // true. It then sets changeHarvestingMode to mark that a change was selected.
        energyHarvesting!!.setOnCheckedChangeListener({ _, checkedId ->
            if ((activity as MainActivity).energyHarvestingCheckChangeListener) {
                (activity as MainActivity).selectedEnergyHarvestingMode = checkedId
                (activity as MainActivity).changeHarvestingMode = true
            }
        })
    }

    companion object {
        fun newInstance(): LinkFragment {
            return LinkFragment()
        }
    }
}
