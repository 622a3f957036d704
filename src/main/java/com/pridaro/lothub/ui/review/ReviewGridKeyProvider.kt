/*
 * Builds a grid item key by passing the index and its item to the supplied key function.
 */
package com.pridaro.lothub.ui.review

private class ReviewGridKeyProvider(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
