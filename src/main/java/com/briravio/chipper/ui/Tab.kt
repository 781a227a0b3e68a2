/*
 * Lists the app's four tabs in order, each with its display label.
 */
package com.briravio.chipper.ui

enum class Tab(val label: String) { CREATE("Create"), DISCOVER("Discover"), CLIPS("Clips"), SETTINGS("Settings") }
