package io.github.zenvevio.cloudstream.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.github.zenvevio.cloudstream.Profile
import io.github.zenvevio.cloudstream.Profiles

object ProfileUi {
    /** Current profile. */
    var current: Profile by mutableStateOf(Profiles.current); private set

    /** Shown at start when asked for and there is more than one profile. */
    var picker by mutableStateOf(Profiles.getAskOnStart() && Profiles.all().size > 1)

    /** Profile open in the editor. */
    var editing: Profile? by mutableStateOf(null)

    /** Creating a brand-new profile. */
    var creating by mutableStateOf(false)

    /** A PIN prompt in flight. `null` when no prompt should show. */
    var pin: PinRequest? by mutableStateOf(null)

    class PinRequest(
        val title: String,
        val text: String,
        /** Returns whether the attempt unlocks. */
        val check: (String) -> Boolean,
        val onOk: (String) -> Unit,
    )

    /** Re-reads the current profile. */
    fun refresh() { current = Profiles.current }

    /**
     * Switches to [p], asking for a PIN first when [Profiles.unlockFor] requires one.
     */
    fun switchTo(p: Profile) {
        // When unlockFor gives null, no PIN is needed and the switch happens at once. Otherwise
        // the returned function checks each attempt.
        val check = Profiles.unlockFor(p) ?: return doSwitch(p)
        // onOk ignores the entered PIN. Only the check decides whether the switch happens.
        pin = PinRequest(
            title = "Enter PIN",
            text = if (Profiles.isKids && !p.kids) "A parent PIN is needed to leave a kids profile." else "${p.name} is locked.",
            check = check,
        ) { doSwitch(p) }
    }

    private fun doSwitch(p: Profile) {
        Profiles.switchTo(p.id); picker = false
        // Clears the back stack so Back cannot return to screens opened under the previous
        // profile, then lands on Home.
        Nav.stack.clear(); Nav.tab = Tab.HOME
    }

    /** Require the parent PIN before [action] if this profile is kids-locked; otherwise run it. */
    fun guarded(action: () -> Unit) {
        // A non-kids profile runs the action at once with no prompt.
        if (!Profiles.isKids) return action()
        pin = PinRequest(
            title = "Parent PIN",
            text = "Ask a parent to enter the PIN.",
            check = Profiles::checkParentPin,
        ) { action() }
    }
}
