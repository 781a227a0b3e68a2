/*
 * Holds a keyed, titled group of Setting items with an icon.
 */
package com.briravio.chipper.ui

import androidx.compose.ui.graphics.vector.ImageVector

class Group(val key: String, val title: String, val sub: String, val icon: ImageVector, val items: List<Setting>)
