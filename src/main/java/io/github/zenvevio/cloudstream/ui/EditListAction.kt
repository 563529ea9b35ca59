/*
 * Click handler that stores a given user list in caller-owned Compose state, so readers of that
 * state recompose.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.UserList

internal class EditListAction(
    private val list: UserList,
    private val editing: MutableState<UserList?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = list
    }
}
