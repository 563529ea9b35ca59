package io.github.zenvevio.cloudstream

/** Imports downloaded backup content into this device. */
internal suspend fun restoreImport(content: String): Int = Backup.import(content)
