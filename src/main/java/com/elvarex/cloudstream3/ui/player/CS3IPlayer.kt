/*
 * Reads and writes the preferred audio track language under a key prefixed with the current
 * account, so each account keeps its own setting.
 */
package com.elvarex.cloudstream3.ui.player

import com.elvarex.cloudstream3.CloudStreamApp
import com.elvarex.cloudstream3.utils.DataStoreHelper

const val PREFERRED_AUDIO_LANGUAGE_KEY = "preferred_audio_language"

class CS3IPlayer private constructor() {
    companion object {
        // Stored per account
        fun getPreferredAudioTrackLanguage(): String? {
            return CloudStreamApp.getKey<String>("${DataStoreHelper.currentAccount}/$PREFERRED_AUDIO_LANGUAGE_KEY")
        }

        fun setPreferredAudioTrackLanguage(value: String?) {
            // This key must be built the same way as in the getter, or reads and writes would use
            // different entries.
            val key = "${DataStoreHelper.currentAccount}/$PREFERRED_AUDIO_LANGUAGE_KEY"
            // A null value removes the key rather than storing null.
            if (value == null) CloudStreamApp.removeKey(key)
            else CloudStreamApp.setKey(key, value)
        }
    }
}
