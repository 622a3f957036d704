/*
 * Adapts a two-argument key function into a per-index lookup by passing in the item at that index.
 */
package com.pridaro.lothub.ui.review

private class VideoStripKey(val key: (Int, Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
