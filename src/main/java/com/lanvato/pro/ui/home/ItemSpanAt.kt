/*
 * Turns an item-based span function into the index-based form a lazy grid asks for.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private fun itemSpanAt(
    span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    items: List<Any?>
): (LazyGridItemSpanScope, Int) -> GridItemSpan {
    // An index outside items throws.
    return { scope, index -> span(scope, items[index]) }
}
