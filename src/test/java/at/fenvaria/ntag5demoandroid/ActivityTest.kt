package at.fenvaria.ntag5demoandroid

import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.Ntag5Tag
import java.time.Duration

/** Starts MainActivity as Android does on a phone with NFC, and uses it as a person would. */
@RunWith(RobolectricTestRunner::class)
abstract class ActivityTest {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun nfcPhone() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_NFC, true)
        Ntag5Tag.takeAway()
    }

    @After
    fun leave() {
        Ntag5Tag.takeAway()
        controller.pause().stop().destroy()
    }

    fun start(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun drawer(item: Int) {
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        (drawer.getChildAt(1) as NavigationView).menu.performIdentifierAction(item, 0)
        idle()
    }

    fun tab(item: Int) {
        activity.findViewById<BottomNavigationView>(R.id.nav_view).findViewById<View>(item).performClick()
        idle()
    }

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /** Puts the tag in the field and delivers its NFC intent to the activity. */
    fun present(tag: Ntag5Tag) {
        tag.present()
        controller.newIntent(tag.discoveryIntent())
        idle()
    }

    /** Runs the main looper (and lets background threads work) until the condition holds. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle(20)
        }
    }

    fun uid(last: Int) = byteArrayOf(last.toByte(), 0x23, 0x45, 0x67, 0x11, 0x22, 0x04, 0xE0.toByte())
}
