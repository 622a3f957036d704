package com.pridaro.lothub.ui.printqueue

import com.pridaro.lothub.data.addendum.CapturedAddendum

/**
 * UI state of one row's addendum block. [captured] is the captured addendum,
 * if loaded; [captureExists] tells whether a capture is stored; [msrpChanged]
 * marks that the MSRP changed since the capture.
 */
data class AddendumRowUi(
    val loading: Boolean = false,
    val captured: CapturedAddendum? = null,
    val captureExists: Boolean = false,
    val msrpChanged: Boolean = false,
) {
    /** Printable only once captured and the MSRP hasn't changed since. */
    val printable: Boolean get() = captureExists && !msrpChanged
}
