/*
 * Orders plugins by name after lowercasing both, so "beta" and "Alpha" sort as "Alpha", then
 * "beta".
 */
package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.PluginWrapper

internal class PluginNameComparator : Comparator<PluginWrapper> {
    override fun compare(a: PluginWrapper, b: PluginWrapper): Int {
        return compareValues(
            a.plugin.name.lowercase(),
            b.plugin.name.lowercase()
        )
    }
}
