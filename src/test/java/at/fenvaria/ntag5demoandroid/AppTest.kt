package at.fenvaria.ntag5demoandroid

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import at.fenvaria.ntag5demoandroid.ui.about.AboutFragment
import at.fenvaria.ntag5demoandroid.ui.link.NTAG5LinkFragment
import at.fenvaria.ntag5demoandroid.ui.lm75b.ContinuousReadFragment
import at.fenvaria.ntag5demoandroid.ui.lm75b.LM75BFragment
import at.fenvaria.ntag5demoandroid.ui.showcard.CardFragment
import at.fenvaria.ntag5demoandroid.ui.showcard.ShowCardFragment
import at.fenvaria.ntag5demoandroid.ui.switch_card.NTAG5SwitchFragment
import at.fenvaria.ntag5demoandroid.ui.switch_card.SwitchActionButtonFragment
import androidx.navigation.fragment.NavHostFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast
import standin.Ntag5Tag

class AppTest : ActivityTest() {
    private fun screen() = (activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment)
        .childFragmentManager.primaryNavigationFragment

    private fun upArrow() = activity.findViewById<Toolbar>(R.id.toolbar).navigationContentDescription

    @Test
    fun startOpensLm75bDemoWithNfcLibrary() {
        start()
        assertTrue(screen() is LM75BFragment)
        assertTrue(activity.activeFragment is ContinuousReadFragment)
        assertEquals("LM75B", activity.supportActionBar!!.title.toString())
        assertNotNull(activity.adapter)
        assertTrue(activity.isNFCDevice)
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun startWithoutNfcSaysSoAndKeepsRunning() {
        ShadowNfcAdapter.setNfcHardwareExists(false)
        start()
        assertEquals(activity.getString(R.string.no_nfc_device), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isNFCDevice)
        assertFalse(activity.isFinishing)
        assertTrue(activity.activeFragment is ContinuousReadFragment)
    }

    @Test
    fun drawerOpensEachDemoAndAboutWithUpArrow() {
        start()
        val topLevel = upArrow()
        drawer(R.id.nav_switch)
        assertTrue(screen() is NTAG5SwitchFragment)
        assertTrue(activity.activeFragment is SwitchActionButtonFragment)
        drawer(R.id.nav_link)
        assertTrue(screen() is NTAG5LinkFragment)
        drawer(R.id.nav_showcard)
        assertTrue(screen() is ShowCardFragment)
        assertEquals(topLevel, upArrow())
        drawer(R.id.nav_about)
        assertTrue(screen() is AboutFragment)
        assertEquals("Navigate up", upArrow())
        assertTrue(activity.onSupportNavigateUp())
        idle()
        assertTrue(screen() is LM75BFragment)
    }

    @Test
    fun showCardShowsUidAndManufacturerUntilTagIsTakenAway() {
        start()
        drawer(R.id.nav_showcard)
        assertTrue(activity.activeFragment is CardFragment)
        present(Ntag5Tag.switchBoard(uid(0x10)))
        idle(100)
        assertEquals("1023456711220" + "4E0", view<TextView>(R.id.uidTextView).text.toString())
        assertEquals("NXP Semiconductors", view<TextView>(R.id.manufacturerTextView).text.toString())
        assertEquals("activated", view<TextView>(R.id.tagStatusCard).text.toString())
        Ntag5Tag.takeAway()
        idle(100)
        assertEquals("", view<TextView>(R.id.uidTextView).text.toString())
        assertEquals("", view<TextView>(R.id.manufacturerTextView).text.toString())
        assertEquals("polling", view<TextView>(R.id.tagStatusCard).text.toString())
    }

    @Test
    fun aboutShowsVersionAndOpensEachHomePage() {
        start()
        drawer(R.id.nav_about)
        assertEquals("NTAG 5 Demo " + BuildConfig.VERSION_NAME, view<TextView>(R.id.appVersionTextView).text.toString())
        for ((logo, page) in listOf(R.id.nxp_logo to R.string.nxp_homepage, R.id.fenvaria_logo to R.string.fenvaria_homepage,
                R.id.quad_logo to R.string.quad_homepage)) {
            click(logo)
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val target = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_VIEW, target.action)
            assertEquals(activity.getString(page), target.dataString)
        }
    }
}
