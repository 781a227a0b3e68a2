/*
 * Adapts a per-item key function to a lookup by index into items.
 */
package com.briravio.chipper.ui

private class ItemKeyOf(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {

    override fun invoke(index: Int) = key(items[index])
}
