/*
 * Inflates the image link screen and stores its image preview, transfer progress, size and speed
 * views, action buttons and bottom status bar in public nullable fields set in onCreateView. Like
 * the gyro screen, it enables NFC foreground dispatch on the host MainActivity in onResume and
 * disables it in onPause. showReadButton switches the bottom bar between a read button and a
 * status layout, and changes the bar's background to match.
 */
package at.fenvaria.ntag5demoandroid.ui.link

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import at.fenvaria.ntag5demoandroid.MainActivity
import at.fenvaria.ntag5demoandroid.R

class LinkImageFragment : Fragment() {

    /**
     * Root view returned by onCreateView; every findViewById below searches inside it.
     */
    var linkImageFragment: View? = null

    var imageView: ImageView? = null
    var progressBar: ProgressBar? = null
    var dataSpeed: TextView? = null
    var dataSize: TextView? = null
    var dataTransferLayout: ConstraintLayout? = null
    var uploadButton: ImageButton? = null
    var dataTransferStatus: TextView? = null
    var logoButton: Button? = null
    var photoButton: ImageButton? = null
    var deleteButton: ImageButton? = null

    var bottomStatusLayout: ConstraintLayout? = null
    var bottomReadButton: Button? = null
    var bottomBackgroundLayout: ConstraintLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        linkImageFragment = inflater.inflate(R.layout.fragment_link_image, container, false)

        imageView = linkImageFragment!!.findViewById(R.id.imageView)
        progressBar = linkImageFragment!!.findViewById(R.id.progressBar)
        dataSize = linkImageFragment!!.findViewById(R.id.dataSize)
        dataSpeed = linkImageFragment!!.findViewById(R.id.dataSpeed)
        dataTransferLayout = linkImageFragment!!.findViewById(R.id.data_transfer_layout)
        // The field name differs from the layout id: uploadButton holds the view with id
        // writeButton.
        uploadButton = linkImageFragment!!.findViewById(R.id.writeButton)
        dataTransferStatus = linkImageFragment!!.findViewById(R.id.data_transfer_status)
        // logoButton holds the view with id photo2, while photoButton below holds id photo.
        logoButton = linkImageFragment!!.findViewById(R.id.photo2)
        photoButton = linkImageFragment!!.findViewById(R.id.photo)
        deleteButton = linkImageFragment!!.findViewById(R.id.delete_image)

        // These three bottom views are the ones that showReadButton toggles.
        bottomReadButton = linkImageFragment!!.findViewById(R.id.image_read_button)
        bottomStatusLayout = linkImageFragment!!.findViewById(R.id.link_tagstatus)
        bottomBackgroundLayout = linkImageFragment!!.findViewById(R.id.switch_bottom_button_layout)


        return linkImageFragment
    }

    override fun onResume() {
        // Deliver NFC tag intents to the activity while this fragment is in the foreground
        (activity as MainActivity).adapter!!.enableForegroundDispatch(activity!!, (activity!! as MainActivity).pendingIntent, (activity!! as MainActivity).mFilters, (activity!! as MainActivity).mTechLists)

        super.onResume()
    }

    /**
     * Dispatch is disabled before super.onPause because it must be off before the activity
     * finishes pausing; this throws on a non-MainActivity host or a null adapter.
     */
    override fun onPause() {
        (activity as MainActivity).adapter!!.disableForegroundDispatch(activity!!)

        super.onPause()
    }

    /**
     * Every view access uses ?., so calling this before onCreateView does nothing. Both branches
     * use INVISIBLE rather than GONE, so the hidden view keeps its space and the bar does not
     * reflow.
     */
    fun showReadButton(show : Boolean)
    {
        if(show)
        {
            bottomBackgroundLayout?.background = null
            bottomReadButton?.visibility = View.VISIBLE
            bottomStatusLayout?.visibility = View.INVISIBLE
        }else{
            bottomReadButton?.visibility = View.INVISIBLE
            bottomStatusLayout?.visibility = View.VISIBLE
            // With no context, the safe call yields null and the background is cleared, the same
            // as in the show branch.
            bottomBackgroundLayout?.background = this.context?.getDrawable(R.drawable.rectangle_rounded_corners)
        }
    }




    companion object {
        fun newInstance() = LinkImageFragment()
    }
}
