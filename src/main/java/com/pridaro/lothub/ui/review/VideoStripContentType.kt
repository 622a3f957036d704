/*
 * Returns null as the content type for every index, after reading items at that index.
 */
package com.pridaro.lothub.ui.review

private class VideoStripContentType(val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
