/*
 * Adapts a Boolean-returning function to OnNavigateUpListener, passing each onNavigateUp call to
 * it.
 */
package at.fenvaria.ntag5demoandroid

import androidx.navigation.ui.AppBarConfiguration

class NavigateUpListenerAdapter(private val function: () -> Boolean) : AppBarConfiguration.OnNavigateUpListener{
    override fun onNavigateUp(): Boolean = function()
}
