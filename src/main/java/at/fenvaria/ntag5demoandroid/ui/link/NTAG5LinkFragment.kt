/*
 * Hosts the link demo's bottom navigation bar and puts the child screen for each menu item into
 * fragment_container. Each navigation step builds a new fragment, stores it on MainActivity as the
 * active fragment and in its own slot, sets the mode to LINK, and then commits a replace. The
 * first menu item is selected while the view is created, so a child screen is loaded straight
 * away.
 */
package at.fenvaria.ntag5demoandroid.ui.link

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import at.fenvaria.ntag5demoandroid.MainActivity
import at.fenvaria.ntag5demoandroid.R
import com.google.android.material.bottomnavigation.BottomNavigationView

class NTAG5LinkFragment : Fragment() {

    /**
     * Assigned in onCreateView; the navigate methods use it, so they must not run before that.
     */
    lateinit var fm: FragmentManager

    val TAG = this::class.java.simpleName

    /**
     * Returns true for the three known items so the bar marks them as selected; any other id
     * returns false and leaves the current screen in place.
     */
    private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->

        when (item.itemId) {
            R.id.navigation_link -> {
                navigateToLinkGyroFragment()
                true
            }
            R.id.navigation_image -> {
                navigateToImageFragment()
                true
            }
            R.id.navigation_settings -> {
                navigateToLinkSettingsFragment()
                true
            }
            else -> false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var root = inflater.inflate(R.layout.fragment_link, container, false)
        val navView: BottomNavigationView = root.findViewById(R.id.nav_view)

        // Uses the activity's manager, so fragment_container is looked up among the activity's
        // views, not inside this fragment's layout.
        fm = activity!!.supportFragmentManager

        navView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)
        //Navigation Menu default

        navView.selectedItemId = navView.menu.getItem(0).itemId

        return root
    }

    private fun navigateToLinkGyroFragment() {
        val fragment = LinkGyroFragment.newInstance()
        (activity!! as MainActivity).activeFragment = fragment
        (activity!! as MainActivity).selectedMode = MainActivity.DEMO_MODE.LINK
        (activity!! as MainActivity).linkGyroFragment = fragment
        // replace removes whatever fragment sits in the container; commit is asynchronous, so the
        // new view does not exist yet when this returns.
        fm.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    private fun navigateToImageFragment() {
        val fragment = LinkImageFragment.newInstance()
        (activity!! as MainActivity).activeFragment = fragment
        (activity!! as MainActivity).selectedMode = MainActivity.DEMO_MODE.LINK
        (activity!! as MainActivity).linkImageFragment = fragment
        fm.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    private fun navigateToLinkSettingsFragment() {
        val fragment = LinkSettingsFragment.newInstance()
        (activity!! as MainActivity).activeFragment = fragment
        (activity!! as MainActivity).selectedMode = MainActivity.DEMO_MODE.LINK
        (activity!! as MainActivity).linkSettingsFragment = fragment
        fm.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }
}
