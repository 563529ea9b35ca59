package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Tag filter chip — tap to toggle include. */
private fun TagItemContent(
    items: List<String>,
    picked: MutableState<Set<String>>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val tag = items[index]
    val sel = tag in picked.value
    val toggle = remember(picked, sel, tag) { TogglePickAction(picked, sel, tag) }
    Text(
        tag,
        Modifier.card(RoundedCornerShape(50), onClick = toggle)
            .background(if (sel) Palette.accent else Palette.surfaceHigh, RoundedCornerShape(50))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        style = MaterialTheme.typography.labelLarge,
    )
}
