package com.briravio.chipper.ui

// The palette of Theme.kt under the lower-case names that many screens read (a file of their own,
// so their getters do not clash with the upper-case ones on the JVM).
val pink = Pink
val pinkDeep = PinkDeep
val violet = Violet
val mint = Mint
val good = Good
val bad = Bad
