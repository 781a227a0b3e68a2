/*
 * Lists the filter choices, each paired with its display label.
 */
package com.briravio.chipper.ui

enum class Filter(val label: String) {
    ALL("All"), READY("Ready"), POSTED("Posted"), MAKING("Making")
}
