/*
 * Maps every item to null, whatever the item is.
 */
package com.lanvato.pro.ui.home

private class ALaUneNullItemLambda : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
