/*
 * Adapts a per-item grid span function to a lookup by index.
 */
package com.briravio.chipper.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class ItemSpanOf(
    private val span: LazyGridItemSpanScope.(Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    /**
     * Calls span with scope as receiver on items[index]; an index outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) =
        scope.span(items[index])
}
