/*
 * Holds composable lambdas as vals of a single object, so each is built once and every caller gets
 * the same instance; none reads state or parameters, so each always draws the same content.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by HomeScreen.kt.
 */
public object ComposableSingletonsHomeScreenKt {
    /**
     * The LazyItemScope receiver means this block, like the other LazyItemScope values here, runs
     * only as lazy list item content.
     */
    internal val lambda_243625516: @Composable (LazyItemScope.() -> Unit) = {
        PhoneHeader()
    }

    internal val lambda_24406723: @Composable (LazyItemScope.() -> Unit) = {
        SectionChips()
    }

    /**
     * Same call as lambda_1711804598 except for the height passed: 200.dp here, 280.dp there.
     */
    internal val lambda_421377958: @Composable (LazyItemScope.() -> Unit) = {
        UpNextRow(200.dp)
    }

    /**
     * Identical to lambda_1834813669: a full-width spinner fixed at 200.dp tall.
     */
    internal val lambda_1151006402: @Composable (LazyItemScope.() -> Unit) = {
        Spinner(Modifier.fillMaxWidth().height(200.dp))
    }

    internal val lambda_1428072214: @Composable () -> Unit = {
        Text("Find an extension")
    }

    internal val lambda_575747157: @Composable () -> Unit = {
        Text("Mark as watched")
    }

    /**
     * With contentDescription set to null, accessibility services read no label for this icon or
     * for the Close icon.
     */
    internal val lambda_154863432: @Composable () -> Unit = {
        Icon(Icons.Filled.Check, contentDescription = null)
    }

    internal val lambda_2061155820: @Composable () -> Unit = {
        Text("Remove from Continue Watching")
    }

    internal val lambda_24049039: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = null)
    }

    internal val lambda_1711804598: @Composable (LazyItemScope.() -> Unit) = {
        UpNextRow(280.dp)
    }

    internal val lambda_1834813669: @Composable (LazyItemScope.() -> Unit) = {
        Spinner(Modifier.fillMaxWidth().height(200.dp))
    }
}
