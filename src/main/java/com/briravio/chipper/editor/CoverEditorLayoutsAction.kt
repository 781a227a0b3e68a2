package com.briravio.chipper.editor

import kotlinx.coroutines.CoroutineScope

class CoverEditorLayoutsAction(
    private val scope: CoroutineScope,
    private val model: CoverModel,
    private val block: Function2<*, *, *>,
    private val key: String,
    private val block1: Function2<*, *, *>,
    private val pair: Pair<*, *>,
    private val message: String,
) : Function0<Any?> {
    /**
     * Forwards the captured arguments unchanged to onLayoutClick on every invoke.
     */
    override fun invoke(): Any? = onLayoutClick(scope, model, block, key, block1, pair, message)
}
