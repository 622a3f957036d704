/*
 * Adapts a span function that needs the item into the grid's span callback by looking up the item
 * at the requested index.
 */
package com.pridaro.lothub.ui.review

import androidx.compose.foundation.lazy.grid.GridItemSpan

private class ReviewGridSpanProvider(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int, Any) -> GridItemSpan,
    private val items: List<Any>,
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws before span is ever called.
     */
    override fun invoke(
        scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, index, items[index])
}
