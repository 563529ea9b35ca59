package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.zenvevio.cloudstream.Bookmark
import io.github.zenvevio.cloudstream.Library
import io.github.zenvevio.cloudstream.UserList

/** Signal to open the library on its Downloads tab. */
var openLibraryDownloads: Boolean = false
