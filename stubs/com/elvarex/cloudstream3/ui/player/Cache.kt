// Stand-in for the provider API's player link cache entry (com.elvarex.cloudstream3.ui.player.Cache); nothing reads its content.
package com.elvarex.cloudstream3.ui.player

class Cache
