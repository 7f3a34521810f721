/*
 * A shared function object that always returns false when invoked.
 */
package at.fenvaria.ntag5demoandroid

object NavigateUpFallback : () -> Boolean {
    override fun invoke() = false
}
