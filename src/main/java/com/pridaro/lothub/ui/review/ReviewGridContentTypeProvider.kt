/*
 * Gives every grid index a null content type, after reading the item there, so an out-of-range
 * index throws.
 */
package com.pridaro.lothub.ui.review

private class ReviewGridContentTypeProvider(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
