/*
 * Click handler that writes a user list's id into caller-owned Compose state, marking that list as
 * chosen.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.MutableState
import io.github.zenvevio.cloudstream.UserList

internal class SelectListAction(
    private val list: UserList,
    private val listId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        listId.value = list.id
    }
}
