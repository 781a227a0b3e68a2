package com.briravio.chipper.ui

import java.net.URLEncoder

// URL-encodes a name for use in a path, with spaces as %20.
fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
@JvmName("encOf") fun String.enc() = enc(this)
