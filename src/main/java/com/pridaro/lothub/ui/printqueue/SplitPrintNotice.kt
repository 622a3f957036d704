/*
 * Immutable value pairing two counts, letterDocs and labelDocs, compared by field values.
 */
package com.pridaro.lothub.ui.printqueue

data class SplitPrintNotice(val letterDocs: Int, val labelDocs: Int)
