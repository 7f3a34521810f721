/*
 * Hosts a bottom navigation bar that switches between the switch-demo screens. Each tab selection
 * creates a fresh child fragment and stores it on MainActivity as both the active fragment and its
 * own typed slot. It also sets the demo mode to SWITCH and swaps the fragment into the activity's
 * fragment_container. Because onCreateView selects the first tab after registering the listener, a
 * child screen appears as soon as this fragment is created.
 */
package at.fenvaria.ntag5demoandroid.ui.switch_card

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import at.fenvaria.ntag5demoandroid.MainActivity
import at.fenvaria.ntag5demoandroid.R
import com.google.android.material.bottomnavigation.BottomNavigationView

class NTAG5SwitchFragment : Fragment() {

    /**
     * Holds the activity's support fragment manager, so replacements target the activity-level
     * container rather than a child container. It must be assigned before any tab selection
     * reaches the navigate functions.
     */
    lateinit var fm: FragmentManager
    val TAG = this::class.java.simpleName


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_switch, container, false)
        val navView: BottomNavigationView = root.findViewById(R.id.nav_view)
        // Assigned before the listener is registered and the first tab is selected, because that
        // selection navigates and uses fm.
        fm = activity!!.supportFragmentManager

        // Registered before the initial selection below so that setting selectedItemId runs this
        // listener and loads the first screen.
        navView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)

        // Select the first tab initially
        navView.selectedItemId = navView.menu.getItem(0).itemId

        return root
    }

    private val onNavigationItemSelectedListener =
        object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Returning true lets the bar show the tab as selected. Any id not listed here
                // falls through to false and is not highlighted.
                when (item.itemId) {
                    R.id.navigation_switch -> {
                        navigateToSwitchActionButtonFragment()
                        return true
                    }
                    R.id.navigation_led -> {
                        navigateToSwitchLEDFragment()
                        return true
                    }
                    R.id.navigation_settings -> {
                        navigateToSwitchSettingsFragment()
                        return true
                    }
                    R.id.navigation_gpio -> {
                        navigateToSwitchFragment()
                        return true
                    }
                }
                return false
            }

        }


    /**
     * Serves the GPIO tab. Like the other navigate functions, it builds a new instance on every
     * selection, so the previous screen's view state is not kept.
     */
    private fun navigateToSwitchFragment() {
        val new: GpioFragment = GpioFragment.newInstance()
        (activity!! as MainActivity).activeFragment = new
        (activity!! as MainActivity).selectedMode = MainActivity.DEMO_MODE.SWITCH
        (activity!! as MainActivity).gpioFragment = new
        // The commit is asynchronous, so the new fragment's views exist only after the transaction
        // runs, even though MainActivity already references it.
        fm.beginTransaction().replace(R.id.fragment_container, new).commit()
    }

    private fun navigateToSwitchActionButtonFragment() {
        val new: SwitchActionButtonFragment = SwitchActionButtonFragment.newInstance()
        (activity!! as MainActivity).activeFragment = new
        (activity!! as MainActivity).selectedMode = MainActivity.DEMO_MODE.SWITCH
        (activity!! as MainActivity).switchActionButtonFragment = new
        fm.beginTransaction().replace(R.id.fragment_container, new).commit()
    }

    private fun navigateToSwitchLEDFragment() {
        val new: SwitchLEDFragment = SwitchLEDFragment.newInstance()
        (activity!! as MainActivity).activeFragment = new
        (activity!! as MainActivity).selectedMode = MainActivity.DEMO_MODE.SWITCH
        (activity!! as MainActivity).switchLEDFragment = new
        fm.beginTransaction().replace(R.id.fragment_container, new).commit()
    }

    private fun navigateToSwitchSettingsFragment() {
        val new: SwitchSettingsFragment = SwitchSettingsFragment.newInstance()
        (activity!! as MainActivity).activeFragment = new
        (activity!! as MainActivity).selectedMode = MainActivity.DEMO_MODE.SWITCH
        (activity!! as MainActivity).switchSettingsFragment = new
        fm.beginTransaction().replace(R.id.fragment_container, new).commit()
    }
}
