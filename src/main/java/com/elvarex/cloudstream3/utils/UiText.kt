package com.elvarex.cloudstream3.utils

/** Wrap a nullable String as a [UiText], or null for null. */
fun txt(value: String?): UiText? = value?.let { UiText.DynamicString(it) }
