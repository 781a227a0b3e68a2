package com.briravio.chipper

/** Where the laptop is, as far as we can tell. */
enum class Link { CHECKING, ONLINE, OFFLINE }
