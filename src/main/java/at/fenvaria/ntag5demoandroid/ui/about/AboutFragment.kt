/*
 * Shows an about screen: it inflates the layout, fills in the app name and version, and makes each
 * of three logo images open a homepage URL through an app chooser. All wiring happens in
 * onCreateView. The view fields stay null until it runs, and if an id is missing from the layout,
 * the safe calls skip the matching step.
 */
package at.fenvaria.ntag5demoandroid.ui.about

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import at.fenvaria.ntag5demoandroid.BuildConfig
import at.fenvaria.ntag5demoandroid.R

class AboutFragment : Fragment() {
    var nxpLogo: ImageView? = null
    var fenvariaLogo: ImageView? = null
    var quadLogo: ImageView? = null
    var appVersionTextView: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView: View = inflater.inflate(R.layout.fragment_about, container, false)

        nxpLogo = rootView.findViewById(R.id.nxp_logo)
        fenvariaLogo = rootView.findViewById(R.id.fenvaria_logo)
        quadLogo = rootView.findViewById(R.id.quad_logo)
        appVersionTextView = rootView.findViewById(R.id.appVersionTextView)

        //Set the version information programmatically
        appVersionTextView?.let {
            // app_version is a format string that takes the app name and the build's version name
            // as its two arguments.
            it.text = getString(R.string.app_version, getString(R.string.app_name), BuildConfig.VERSION_NAME)
        }

        // Launches an intent when the ImageViews are clicked
        val urlIntent = Intent(Intent.ACTION_VIEW)

        nxpLogo?.setOnClickListener {
            urlIntent.data = Uri.parse(getString(R.string.nxp_homepage))
            val intentChooser = Intent.createChooser(urlIntent, getString(R.string.intent_chooser_title))
            startActivity(intentChooser)
        }

        fenvariaLogo?.setOnClickListener {
            urlIntent.data = Uri.parse(getString(R.string.fenvaria_homepage))
            val intentChooser = Intent.createChooser(urlIntent, getString(R.string.intent_chooser_title))
            startActivity(intentChooser)
        }

        quadLogo?.setOnClickListener {
            urlIntent.data = Uri.parse(getString(R.string.quad_homepage))
            val intentChooser = Intent.createChooser(urlIntent, getString(R.string.intent_chooser_title))
            startActivity(intentChooser)
        }

        return rootView
    }
}
