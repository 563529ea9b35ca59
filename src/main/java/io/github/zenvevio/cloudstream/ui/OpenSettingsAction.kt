package io.github.zenvevio.cloudstream.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import io.github.zenvevio.cloudstream.App

/**
 * Opens a plugin's settings, handing it the hosting Activity when one can be
 * found and the plain context otherwise.
 */
internal class OpenSettingsAction(
    private val ctx: Context,
    private val scope: LazyItemScope,
    private val settings: (android.content.Context) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val activity = ctx.findActivity()
        // Catches every Throwable, errors included, so a failing settings callback shows a toast
        // instead of crashing.
        try {
            settings(activity ?: ctx)
        } catch (t: Throwable) {
            App.toast("Couldn't open its settings: ${t.message ?: t}")
        }
    }
}
