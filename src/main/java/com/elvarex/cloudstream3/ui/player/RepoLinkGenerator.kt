/*
 * Keeps one map from string/int pairs to Cache values in a companion object, shared through
 * getCache.
 */
package com.elvarex.cloudstream3.ui.player

import java.util.HashMap

class RepoLinkGenerator private constructor() {
    companion object {
        const val TAG = "RepoLink"
        private val cache: HashMap<Pair<String, Int>, Cache> = hashMapOf()

        /**
         * Returns the map itself, so changes made by callers are seen everywhere.
         */
        fun getCache(): HashMap<Pair<String, Int>, Cache> {
            return cache
        }
    }
}
