/*
 * Shows a bottom navigation bar and, for each of its four known items, puts a new instance of the
 * matching screen into the activity's fragment_container. onCreateView inflates the layout, stores
 * the activity's fragment manager in fm, attaches the listener and then selects the first item.
 * Each navigate method records the new fragment on MainActivity as activeFragment before replacing
 * the container.
 */
package at.fenvaria.ntag5demoandroid.ui.lm75b

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import at.fenvaria.ntag5demoandroid.MainActivity
import at.fenvaria.ntag5demoandroid.R
import com.google.android.material.bottomnavigation.BottomNavigationView

class LM75BFragment : Fragment() {

    private var lm75bViewModel: LM75BViewModel? = null
    val TAG: String =  this::class.java.simpleName

    lateinit var fm: FragmentManager

    /**
     * Returning true marks the tapped item as selected; any unmatched id falls through to false,
     * so the bar keeps its previous selection and nothing is replaced.
     */
    private val onNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_continous_read -> {
                navigateToContinuousReadFragment()
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_read_write -> {
                navigateToReadWriteFragment()

                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_history -> {
                navigateToHistoryFragment()
                return@OnNavigationItemSelectedListener true
            }
            R.id.navigation_settings -> {
                navigateToSettingsFragment()

                return@OnNavigationItemSelectedListener true
            }
        }
        false
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_lm75b, container, false)

        val navView: BottomNavigationView = view.findViewById(R.id.nav_view)

        // fm must be set before the selection below, because setting selectedItemId runs the
        // listener, which commits through fm.
        fm = activity!!.supportFragmentManager
        navView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)

        // Selecting item 0 runs the listener, so its screen loads as soon as the view is built.
        navView.selectedItemId = navView.menu.getItem(0).itemId

        return view
    }

    /**
     * The replace transaction is not added to the back stack, so Back does not return to the
     * previous screen.
     */
    private fun navigateToContinuousReadFragment() {
        val fragment = ContinuousReadFragment.newInstance()
        (activity!! as MainActivity).activeFragment = fragment
        fm.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    private fun navigateToReadWriteFragment() {
        val fragment = ReadWriteFragment.newInstance()
        (activity!! as MainActivity).activeFragment = fragment
        fm.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    private fun navigateToHistoryFragment() {
        val fragment = HistoryFragment.newInstance()
        (activity!! as MainActivity).activeFragment = fragment
        fm.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }

    private fun navigateToSettingsFragment() {
        val fragment = SettingsFragment.newInstance()
        (activity!! as MainActivity).activeFragment = fragment
        fm.beginTransaction().replace(R.id.fragment_container, fragment).commit()
    }
    



}
