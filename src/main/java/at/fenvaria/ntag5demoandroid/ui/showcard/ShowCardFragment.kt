/*
 * Hosts a bottom navigation bar that swaps a fresh CardFragment into fragment_container through
 * the activity's fragment manager. On each swap it records the new fragment on MainActivity as
 * both activeFragment and cardFragment, and sets selectedMode to CARD. Only the navigation_card
 * item is handled; any other item is refused. The first menu item is selected from code during
 * onCreateView, so the card screen appears without a tap.
 */
package at.fenvaria.ntag5demoandroid.ui.showcard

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

class ShowCardFragment : Fragment() {
    val TAG: String = javaClass.simpleName

    lateinit var fm: FragmentManager

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_showcard, container, false)
        val navView: BottomNavigationView = root.findViewById(R.id.nav_view)

        // fm must be assigned before selectedItemId is set below, because that selection runs the
        // listener, which commits through fm.
        fm = activity!!.supportFragmentManager

        navView.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)

        // Setting the selection in code runs the listener. So when item 0 is navigation_card, a
        // CardFragment is placed immediately.
        navView.selectedItemId = navView.menu.getItem(0).itemId

        return root
    }

    /**
     * This property is initialized when the instance is constructed, so it already exists when
     * onCreateView registers it. Returning false leaves the item unselected.
     */
    private val onNavigationItemSelectedListener = object: BottomNavigationView.OnNavigationItemSelectedListener{
        override
        fun onNavigationItemSelected(item: MenuItem): Boolean {
            return when(item.itemId){
                R.id.navigation_card -> {

                    navigateToCardFragment()
                    true
                }
                else -> false
            }
        }
    }

    /**
     * The activity's references are set before the transaction is committed asynchronously. Until
     * the new fragment's onCreateView runs, its text view fields are still null.
     */
    private fun navigateToCardFragment() {

        val cardFragment: CardFragment = CardFragment.newInstance()

        (activity!! as MainActivity).activeFragment = cardFragment
        (activity!! as MainActivity).selectedMode = MainActivity.DEMO_MODE.CARD
        (activity!! as MainActivity).cardFragment = cardFragment

        fm.beginTransaction().replace(R.id.fragment_container, cardFragment).commit()
    }
}
