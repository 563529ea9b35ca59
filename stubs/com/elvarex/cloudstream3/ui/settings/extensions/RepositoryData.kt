// Stand-in for the provider API's repository record (com.elvarex.cloudstream3.ui.settings.extensions.RepositoryData): the app's own class.
package com.elvarex.cloudstream3.ui.settings.extensions

typealias RepositoryData = io.github.zenvevio.cloudstream.RepositoryData
