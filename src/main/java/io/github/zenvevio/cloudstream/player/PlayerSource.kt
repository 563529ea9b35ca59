package io.github.zenvevio.cloudstream.player

/**
 * What kind of addon a stream came from. The keys are what Settings looks up
 * a per-source engine by.
 */
enum class PlayerSource(val key: String, val label: String) {
  /**
   * Changing a key makes Settings look up a different entry.
   */
  EXTENSION("extension", "CloudStream extensions"),
  STREMIO("stremio", "Stremio add-ons"),
  TORRENT("torrent", "Torrents"),
  LIVE("live", "Live TV"),
  FILE("file", "Downloaded files");
}
