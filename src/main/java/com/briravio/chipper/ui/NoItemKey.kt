package com.briravio.chipper.ui

// Default item key: none.
private object NoItemKey : (Any) -> Any? {

    /**
     * A null key lets the lazy layout key items by position.
     */
    override fun invoke(item: Any) = null
}
