package com.briravio.chipper.ui

import java.net.URLEncoder

// TEMPORARY twin of ClipsScreen.kt's enc, compiled only through pom.xml's temporary list while
// ClipsScreen.kt can't compile (issue 4): FilesCard needs it. Drop this file and its line when
// ClipsScreen.kt joins the list.
fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
