/*
 * Holds a fixed text in LiveData; the mutable holder stays private and observers get only the
 * read-only view.
 */
package at.fenvaria.ntag5demoandroid.ui.lm75b

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class LM75BViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is slideshow Fragment"
    }
    val text: LiveData<String> = _text
}
