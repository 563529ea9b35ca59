/*
 * Lists the app's tabs, each with the label text it carries.
 */
package io.github.zenvevio.cloudstream.ui

enum class Tab(val label: String) {
    HOME("Home"), LIVE("Live TV"), SPORTS("Sports"), SEARCH("Search"), LIBRARY("My list"),
    MUSIC("Music"), YOUTUBE("YouTube"), EXTENSIONS("Extensions"), MORE("Settings")
}
