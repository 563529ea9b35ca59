/*
 * Holds ready-made composable lambdas as vals of a singleton object, so each lambda is built once
 * and every caller gets the same instance instead of writing a new one inline.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object HomeScreenComposables {
    /**
     * The LazyItemScope receiver lets this be passed as a lazy list item's content; the spinner
     * fills the width at a fixed 200 dp height.
     */
    val spinnerItem: @Composable LazyItemScope.() -> Unit = {
        Spinner(Modifier.fillMaxWidth().height(200.dp))
    }

    val markAsWatchedText: @Composable () -> Unit = { Text("Mark as watched") }
    /**
     * A null content description leaves the icon unlabeled for accessibility services.
     */
    val checkIcon: @Composable () -> Unit = { Icon(Icons.Filled.Check, null) }
    val removeText: @Composable () -> Unit = { Text("Remove from Continue Watching") }
    val closeIcon: @Composable () -> Unit = { Icon(Icons.Filled.Close, null) }

    val loadingSpinnerItem: @Composable LazyItemScope.() -> Unit = {
        Spinner(Modifier.fillMaxWidth().height(200.dp))
    }
}
