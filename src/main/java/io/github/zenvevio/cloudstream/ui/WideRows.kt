/*
 * Shared observable map from row key to its wide flag, driving recomposition.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.mutableStateMapOf

/**
 * Observable per-key flags marking which rows are shown wide.
 */
object WideRows {
    val wide = mutableStateMapOf<String, Boolean>()
}
