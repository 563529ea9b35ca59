package io.github.zenvevio.cloudstream.ui

import io.github.zenvevio.cloudstream.Profiles

/** The parent PIN check as a plain function reference. */
internal fun Profiles.parentPinChecker(): (String) -> Boolean = this::checkParentPin
