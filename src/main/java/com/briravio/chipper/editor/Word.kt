/*
 * Immutable value pairing Doubles a and b with text t.
 */
package com.briravio.chipper.editor

data class Word(val a: Double, val b: Double, val t: String)
