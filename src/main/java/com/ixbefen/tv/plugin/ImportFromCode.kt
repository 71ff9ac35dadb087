package com.ixbefen.tv.plugin

import com.ixbefen.tv.data.model.PluginLogEntry
import com.ixbefen.tv.data.model.PluginRecord
import com.ixbefen.tv.data.db.PluginEntity

import java.util.UUID

import kotlinx.coroutines.sync.withLock

internal suspend fun PluginManager.runImportFromCode(
    code: String,
    preferredId: String?,
    fallbackName: String? = null,
    sourceUrl: String? = null
): Result<PluginRecord> {
    return runCatching {
        val scriptCode = code.trim()
        if (scriptCode.isEmpty()) throw IllegalArgumentException("插件代码不能为空")

        val id = preferredId ?: ("plugin_" + UUID.randomUUID().toString().take(8))
        val metadata = loadMutex.withLock {
            if (loadedIds.contains(id)) {
                runtime.unloadPlugin(id)
                loadedIds.remove(id)
            }
            val loaded = runtime.loadAndInspectPlugin(id, scriptCode)
            loadedIds.add(id)
            clearPluginError(id)
            loaded
        }

        val existing = pluginDao.getAll()
        // Activate when no plugin is active yet, or when this id was already the active one
        val shouldActivate = existing.none { it.isActive } || existing.any { it.id == id && it.isActive }

        val metadataName = if (metadata.name == "未命名插件" && !fallbackName.isNullOrBlank()) {
            fallbackName.removeSuffix(".js")
        } else {
            metadata.name
        }

        val entity = PluginEntity(
            id = id,
            name = metadataName,
            version = metadata.version,
            author = metadata.author,
            description = metadata.description,
            format = metadata.pluginFormat,
            sourceCode = scriptCode,
            sources = gson.toJson(metadata.sources),
            isValid = true,
            isActive = shouldActivate,
            sourceUrl = sourceUrl,
            lastFetchedAt = System.currentTimeMillis()
        )
        pluginDao.upsert(entity)
        if (shouldActivate) pluginDao.setActive(id)

        appendLog(
            PluginLogEntry(
                pluginId = metadataName,
                level = "INFO",
                message = "导入成功 (${metadata.pluginFormat.uppercase()} v${metadata.version})，支持音源: ${metadata.sources.joinToString { it.sourceId }}"
            )
        )

        toRecord(entity)
    }
}
