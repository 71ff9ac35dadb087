package com.ixbefen.tv.plugin

import com.ixbefen.tv.data.model.PluginRecord
import com.ixbefen.tv.data.model.SongItem

suspend fun PluginManager.testPlugin(plugin: PluginRecord): Result<String> {
    // Any exception, including a failed stream lookup, becomes a failure Result.
    return runCatching {
        // Uses "wy" when the plugin declares no sources.
        val testSid = plugin.sources.firstOrNull()?.sourceId ?: "wy"
        // Known sample track for each source, used to probe stream resolution
        val testSong = when (testSid.lowercase()) {
            "tx" -> SongItem(id = "0039MnYb0qxYhV", platform = "tx", name = "晴天", artist = "周杰伦")
            "kw" -> SongItem(id = "228908", platform = "kw", name = "晴天", artist = "周杰伦")
            "kg" -> SongItem(id = "1", platform = "kg", name = "晴天", artist = "周杰伦", hash = "4C285C68C0F9D3F3E19F5D8C1E3C92A4")
            else -> SongItem(id = "186016", platform = "wy", name = "晴天", artist = "周杰伦")
        }
        // On load failure, throws the plugin's recorded error or a default message.
        if (!ensurePluginLoaded(plugin, true)) {
            throw IllegalStateException(_pluginErrors.value[plugin.id] ?: "插件初始化失败")
        }
        // Uses the first source's first quality, else 128k.
        val quality = plugin.sources.firstOrNull()?.qualities?.firstOrNull() ?: "128k"
        val musicInfo = runtime.getMusicStream(plugin.id, testSid, testSong, quality)
        "测试通过 [$testSid/$quality] -> ${musicInfo.url.take(64)}..."
    }
}
