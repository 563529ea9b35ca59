// Stand-in for the provider API's video click actions (com.elvarex.cloudstream3.actions.VideoClickActionHolder).
package com.elvarex.cloudstream3.actions

/** An action plug-ins offer on a video; [sourcePlugin] is the plug-in file that added it. */
open class VideoClickAction {
    var sourcePlugin: String? = null
}

object VideoClickActionHolder {
    val allVideoClickActions = mutableListOf<VideoClickAction>()

    /** Drops the actions the plug-in file [source] added. */
    fun removeFrom(source: String?) = synchronized(allVideoClickActions) {
        allVideoClickActions.removeAll { it.sourcePlugin == source }
    }
}
