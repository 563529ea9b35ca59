// Stand-in for the provider API's installed-plug-in record (com.elvarex.cloudstream3.plugins.PluginData): the app's own class.
package com.elvarex.cloudstream3.plugins

typealias PluginData = io.github.zenvevio.cloudstream.PluginData
