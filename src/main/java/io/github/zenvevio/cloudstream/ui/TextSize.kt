package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import io.github.zenvevio.cloudstream.Settings

// App-wide text scale, seeded from the saved setting.
object TextSize {
	/**
	 * Seeded once on first access and never re-read from Settings here.
	 */
	var scale by mutableFloatStateOf(Settings.textScale)
}
