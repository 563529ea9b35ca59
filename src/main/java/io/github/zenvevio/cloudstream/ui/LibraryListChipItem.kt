/*
 * Renders one chip per user list in a lazy list. Each chip's label shows the list's name and item
 * count. Its select and edit handlers write into two state holders that the caller owns.
 */
package io.github.zenvevio.cloudstream.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.github.zenvevio.cloudstream.UserList

/** Library list chip with select and edit actions. */
class LibraryListChipItem(
    private val items: List<UserList>,
    private val chosen: UserList?,
    private val listIdDelegate: MutableState<String?>,
    private val editingDelegate: MutableState<UserList?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val list = items[index]
        // A list named "Anime" holding 3 items gives "Anime · 3".
        val label = "${list.name} · ${list.items.size}"
        // A null chosen leaves every chip unselected, and matching is by id.
        val isSelected = chosen?.id == list.id
        val onEdit = remember(list) { EditListAction(list, editingDelegate) }
        // Rebuilt when either the state holder or the list changes.
        val onSelect = remember(listIdDelegate, list) { SelectListAction(list, listIdDelegate) }
        ListChip(
            label = label,
            selected = isSelected,
            onEdit = onEdit,
            onSelect = onSelect,
        )
    }
}
