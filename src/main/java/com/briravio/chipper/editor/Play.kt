/*
 * Bundles four player callbacks: seek to a position, play, pause and query playing.
 */
package com.briravio.chipper.editor

class Play(val seek: (Double) -> Unit, val play: () -> Unit, val pause: () -> Unit, val playing: () -> Boolean)
