// Stand-in for the provider API's display text (com.elvarex.cloudstream3.utils.UiText).
package com.elvarex.cloudstream3.utils

sealed class UiText {
    data class DynamicString(val value: String) : UiText()
}
