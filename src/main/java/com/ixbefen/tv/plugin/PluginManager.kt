/*
 * Keeps script-based audio-source plugins in the database, loads them into JsPluginRuntime, and
 * sends stream, lyric, search and discover requests to them. A collector copies the DAO's plugin
 * rows into _plugins, and most lookups read from that list. loadedIds, guarded by loadMutex,
 * records which ids the runtime already holds. Any runtime query must therefore go through
 * ensurePluginLoaded first, and every unload must also remove the id. Failures are kept per id in
 * pluginErrors and as entries in a capped, newest-first log, which also receives the runtime's own
 * log events. Market, URL and raw-code imports all end in importFromCode, which loads the script
 * to read its metadata before it writes the row.
 */
package com.ixbefen.tv.plugin

import com.ixbefen.tv.data.db.PluginDao
import com.ixbefen.tv.data.db.PluginEntity
import com.ixbefen.tv.data.model.MarketPluginItem
import com.ixbefen.tv.data.model.PlaylistSummary
import com.ixbefen.tv.data.model.PluginLogEntry
import com.ixbefen.tv.data.model.PluginRecord
import com.ixbefen.tv.data.model.PluginSourceSpec
import com.ixbefen.tv.data.model.ResolvedAudioStream
import com.ixbefen.tv.data.model.SongItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

class PluginManager(
    private val pluginDao: PluginDao,
    internal val runtime: JsPluginRuntime,
    private val httpClient: OkHttpClient,
    val marketRepository: PluginMarketRepository
) {
    private val gson = Gson()
    /**
     * SupervisorJob keeps the three init collectors independent, so one of them failing does not
     * cancel the others; IO is used because they read the database.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 跟踪已加载且初始化完成的插件 ID
    private val loadedIds = ConcurrentHashMap.newKeySet<String>()
    /**
     * Every runtime load or unload is paired with a loadedIds update inside this lock, so the
     * check-then-load sequence cannot run twice for the same id.
     */
    private val loadMutex = Mutex()

    // 插件加载/导入失败信息（按插件 id 记录）
    private val _pluginErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val pluginErrors: StateFlow<Map<String, String>> = _pluginErrors.asStateFlow()

    /**
     * Read-modify-write on the StateFlow map is synchronized so that concurrent marks or clears do
     * not lose each other's entries; a new message replaces any earlier one for the same id.
     */
    @Synchronized
    private fun markPluginError(pluginId: String, message: String) {
        _pluginErrors.value = _pluginErrors.value + (pluginId to message)
    }

    @Synchronized
    private fun clearPluginError(pluginId: String) {
        // The guard skips building a copied map when the id has no recorded error.
        if (_pluginErrors.value.containsKey(pluginId)) {
            _pluginErrors.value = _pluginErrors.value - pluginId
        }
    }

    /**
     * 确保插件已加载进运行时并完成预热初始化。
     * 多次调用仅执行一次。返回是否可用。
     */
    suspend fun ensurePluginLoaded(record: PluginRecord, logFailure: Boolean = true): Boolean {
        // The lock is held for the whole load, so a second caller for the same id waits and then
        // takes the fast path below. A cached id returns true without comparing record.code, so
        // new code only takes effect through reloadPlugin or importFromCode, which unload first.
        loadMutex.withLock {
            if (loadedIds.contains(record.id)) {
                clearPluginError(record.id)
                return true
            }
            return try {
                runtime.loadAndInspectPlugin(record.id, record.code)
                loadedIds.add(record.id)
                clearPluginError(record.id)
                true
            } catch (t: Throwable) {
                val msg = t.message ?: "初始化失败"
                markPluginError(record.id, msg)
                // Callers that try several plugins in turn pass false to avoid log noise; the
                // error is still written to pluginErrors either way.
                if (logFailure) {
                    appendLog(
                        PluginLogEntry(
                            pluginName = record.name,
                            level = "ERROR",
                            message = "初始化失败: $msg"
                        )
                    )
                }
                false
            }
        }
    }

    /**
     * The TypeToken keeps the generic List<PluginSourceSpec> type, which Gson cannot recover from
     * a plain class because of erasure.
     */
    private val sourcesListType: Type = object : TypeToken<List<PluginSourceSpec>>() {}.type

    /**
     * Mirror of the database rows; resolveMusicStream and resolveMusicStreamFromSource also write
     * it directly when it is still empty.
     */
    internal val _plugins = MutableStateFlow<List<PluginRecord>>(emptyList())
    val plugins: StateFlow<List<PluginRecord>> = _plugins.asStateFlow()

    private val _logs = MutableStateFlow<List<PluginLogEntry>>(emptyList())
    val logs: StateFlow<List<PluginLogEntry>> = _logs.asStateFlow()

    init {
        // 监听运行时日志
        scope.launch {
            runtime.logs.collect { log ->
                appendLog(log)
            }
        }
        // 持续监听数据库列表变化
        scope.launch {
            pluginDao.observeAll()
                .map { entities -> entities.map { it.toRecord() } }
                .collect { records ->
                    _plugins.value = records
                }
        }
        // 运行时就绪后逐个预热已启用插件
        scope.launch {
            // After a 1600 ms pause the warm-up waits for the runtime; runCatching lets warm-up go
            // ahead even if that wait throws.
            delay(1600)
            runCatching { runtime.awaitReady() }
            // If the DAO flow has not emitted yet, the rows are read from the database directly so
            // warm-up does not see an empty list.
            val list = _plugins.value.ifEmpty {
                pluginDao.getAll().map { it.toRecord() }
            }
            // Plugins load one after another, because each call takes loadMutex in turn.
            list.filter { it.enabled }.forEach { ensurePluginLoaded(it, logFailure = true) }
        }
    }

    /**
     * 重载单个插件（卸载并重新预热）
     */
    suspend fun reloadPlugin(plugin: PluginRecord): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Only the unload is done under the lock. ensurePluginLoaded takes the same lock
            // again, and Mutex is not reentrant, so calling it inside this block would suspend
            // forever.
            loadMutex.withLock {
                runtime.unloadPlugin(plugin.id)
                loadedIds.remove(plugin.id)
            }
            if (!ensurePluginLoaded(plugin, logFailure = true)) {
                // The message comes from the entry ensurePluginLoaded just wrote, with a generic
                // text only if none exists.
                throw IllegalStateException(_pluginErrors.value[plugin.id] ?: "插件重载失败")
            }
        }
    }

    @Synchronized
    internal fun appendLog(entry: PluginLogEntry) {
        // The new entry is prepended and the list is cut to 140, so the 141st entry pushes out the
        // oldest one.
        _logs.value = (listOf(entry) + _logs.value).take(140)
    }

    @Synchronized
    fun clearLogs() {
        _logs.value = emptyList()
    }

    suspend fun installFromMarket(item: MarketPluginItem): Result<PluginRecord> = withContext(Dispatchers.IO) {
        runCatching {
            // Download and import failures both end in onFailure below. The market item id is
            // passed as preferredId, so reinstalling the same item overwrites the same row.
            val code = marketRepository.downloadPluginCode(item).getOrThrow()
            return@runCatching importFromCode(code, sourceUrl = item.downloadUrl, fallbackName = item.name, preferredId = item.id).getOrThrow()
        }.onSuccess {
            clearPluginError(item.id)
        }.onFailure { error ->
            val msg = error.message ?: "获取失败"
            markPluginError(item.id, msg)
            appendLog(PluginLogEntry(pluginName = item.name, level = "ERROR", message = "获取/安装失败: $msg"))
        }
    }

    suspend fun importFromUrl(url: String): Result<PluginRecord> = withContext(Dispatchers.IO) {
        runCatching {
            val normalizedUrl = url.trim()
            // Only http and https addresses are accepted, and the check runs on the trimmed text.
            if (!normalizedUrl.startsWith("http://") &&
                !normalizedUrl.startsWith("https://")
            ) {
                throw IllegalArgumentException("插件地址必须以 http:// 或 https:// 开头")
            }
            val request = Request.Builder()
                .url(normalizedUrl)
                .header("User-Agent", "ATMusicTV/1.0")
                .build()
            // use closes the response; a non-2xx status throws with its code, and a missing body
            // throws before import is attempted.
            val code = httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("下载插件失败 (HTTP ${response.code})")
                response.body?.string() ?: throw IllegalStateException("插件内容为空")
            }

            importFromCode(code, normalizedUrl).getOrThrow()
        }
    }

    suspend fun importFromCode(
        code: String,
        sourceUrl: String? = null,
        fallbackName: String? = null,
        preferredId: String? = null
    ): Result<PluginRecord> = withContext(Dispatchers.IO) {
        runCatching {
            // The trimmed script is both what gets loaded and what gets stored.
            val scriptCode = code.trim()
            if (scriptCode.isEmpty()) throw IllegalArgumentException("插件代码不能为空")

            // Without preferredId each import gets a fresh id of "plugin_" plus the first 8 UUID
            // characters, so raw imports always add a new row rather than replacing one.
            val id = preferredId ?: ("plugin_" + UUID.randomUUID().toString().take(8))
            // An id that is already loaded is unloaded first, so the new script replaces the old
            // one in the runtime; metadata is read from this load, not parsed from the text.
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

            // The fallback name is used only when the script reports the placeholder name; for
            // example, a fallbackName of "foo.js" becomes "foo".
            val metadataName = if (metadata.name == "未命名插件" && !fallbackName.isNullOrBlank()) {
                fallbackName.removeSuffix(".js")
            } else {
                metadata.name
            }

            // Imports are always stored as enabled, and addedAt is reset to the current time even
            // when an existing row is overwritten.
            val entity = PluginEntity(
                id = id,
                name = metadataName,
                version = metadata.version,
                author = metadata.author,
                description = metadata.description,
                format = metadata.pluginFormat,
                code = scriptCode,
                sourcesJson = gson.toJson(metadata.sources),
                enabled = true,
                isActive = shouldActivate,
                sourceUrl = sourceUrl,
                addedAt = System.currentTimeMillis()
            )
            pluginDao.upsert(entity)
            // setActive(id) is called in addition to writing isActive into the entity, and only
            // when shouldActivate is true.
            if (shouldActivate) pluginDao.setActive(id)

            appendLog(
                PluginLogEntry(
                    pluginName = metadataName,
                    level = "INFO",
                    message = "导入成功 (${metadata.pluginFormat.uppercase()} v${metadata.version})，支持音源: ${metadata.sources.joinToString { it.sourceId }}"
                )
            )

            // The record is built from the entity, so its sources go through the same JSON round
            // trip as rows read from the database.
            toRecord(entity)
        }.onSuccess {
            clearPluginError(it.id)
        }.onFailure { error ->
            val pid = preferredId
            if (!pid.isNullOrBlank()) {
                val msg = error.message ?: "导入失败"
                markPluginError(pid, msg)
            }
        }
    }

    /**
     * The plugin is enabled and activated in the database only; it is loaded lazily by the first
     * ensurePluginLoaded call.
     */
    suspend fun setActivePlugin(pluginId: String) {
        withContext(Dispatchers.IO) {
            pluginDao.setEnabled(pluginId, true)
            pluginDao.setActive(pluginId)
        }
    }

    suspend fun deletePlugin(pluginId: String) {
        withContext(Dispatchers.IO) {
            // Unloading and the loadedIds removal happen under the lock before the row is deleted,
            // so no cached id outlives its row.
            loadMutex.withLock {
                runtime.unloadPlugin(pluginId)
                loadedIds.remove(pluginId)
                clearPluginError(pluginId)
            }
            pluginDao.deleteById(pluginId)

            // If the deleted plugin was the active one, the first remaining row in getAll order is
            // made active.
            val remaining = pluginDao.getAll()
            if (remaining.isNotEmpty() && remaining.none { it.isActive }) {
                pluginDao.setActive(remaining.first().id)
            }
        }
    }

    /**
     * This prefers a plugin that is both active and enabled, then falls back to the first enabled
     * one, and returns null when none is enabled.
     */
    fun getActivePlugin(): PluginRecord? = plugins.value.firstOrNull { it.isActive && it.enabled }
        ?: plugins.value.firstOrNull { it.enabled }

    fun getSupportedSources(): Set<String> {
        // Source ids are lowercased, so callers must compare against lowercase ids.
        return plugins.value.filter { it.enabled }.flatMap { it.sources }.map { it.sourceId.lowercase() }.toSet()
    }

    suspend fun resolveMusicStream(song: SongItem, preferredQuality: String = "320k"): Result<ResolvedAudioStream> = withContext(Dispatchers.IO) {
        // This covers calls made before the DAO flow's first emission, such as right after
        // startup.
        if (_plugins.value.isEmpty()) {
            val fromDb = pluginDao.getAll().map { it.toRecord() }
            if (fromDb.isNotEmpty()) {
                _plugins.value = fromDb
            }
        }
        val records = plugins.value.filter { it.enabled }
        if (records.isEmpty()) {
            return@withContext Result.failure(
                IllegalStateException("尚未安装音源插件，请前往「插件中心 -> 音源市场」一键安装或手机扫码导入")
            )
        }

        // 音质降级链：从请求音质开始向下兜底
        val qualities = buildQualityFallback(preferredQuality)

        // 支持该歌曲音源的插件优先，其余作为兜底
        val sorted = records.sortedWith(MusicStreamOrder(song))

        var lastError: Throwable? = null
        // MusicStreamOrder puts matching plugins first, then the active one, then ceru_v2. The sort
        // is stable, so database order holds within each group.
        for (record in sorted) {
            // A plugin that fails to load is skipped. lastError is overwritten by each later
            // failure, so the final Result carries the most recent error.
            if (!ensurePluginLoaded(record, logFailure = false)) {
                lastError = IllegalStateException(_pluginErrors.value[record.id] ?: "插件加载失败")
                continue
            }
            // 取该插件中匹配歌曲音源的规格，没有则取首个
            val spec = record.sources.firstOrNull { it.sourceId.equals(song.source, ignoreCase = true) }
                ?: record.sources.firstOrNull()
            // When the plugin declares no sources, the song's own source id is passed through
            // unchanged.
            val resolvedSource = spec?.sourceId ?: song.source
            // Example: with preferred "flac" the chain is [flac, 320k, 128k]. A spec declaring
            // [128k, 320k] tries 320k then 128k, while a spec declaring only [hires] tries just
            // hires.
            val tryQualities = if (spec != null && spec.qualities.isNotEmpty()) {
                // 只保留该插件声明支持的降级音质，都不支持时用其首个声明音质
                val supported = qualities.filter { q -> spec.qualities.any { it.equals(q, true) } }
                if (supported.isNotEmpty()) supported else listOf(spec.qualities.first())
            } else qualities

            for (quality in tryQualities) {
                try {
                    appendLog(
                        PluginLogEntry(
                            pluginName = record.name,
                            level = "INFO",
                            message = "解析播放链接: ${song.name} [$resolvedSource/$quality]"
                        )
                    )
                    // The first successful quality returns at once; each attempt is logged before
                    // the call so failures can be matched to their attempt.
                    val stream = runtime.getMusicStream(
                        pluginId = record.id,
                        source = resolvedSource,
                        song = song,
                        quality = quality
                    )
                    appendLog(
                        PluginLogEntry(
                            pluginName = record.name,
                            level = "INFO",
                            message = "解析成功 ($quality): ${stream.url.take(72)}..."
                        )
                    )
                    // pluginName is overwritten with the plugin that actually resolved the stream.
                    return@withContext Result.success(stream.copy(pluginName = record.name))
                } catch (t: Throwable) {
                    lastError = t
                    appendLog(
                        PluginLogEntry(
                            pluginName = record.name,
                            level = "WARN",
                            message = "[$quality] 解析失败: ${t.message}"
                        )
                    )
                }
            }
        }
        // The generic message appears only when no attempt ran at all, for example when no plugin
        // has a quality to try.
        Result.failure(lastError ?: IllegalStateException("所有已安装插件均未能解析该歌曲链接"))
    }

    /**
     * 用指定音源临时换源解析本首歌（不修改歌曲本身）。
     */
    suspend fun resolveMusicStreamFromSource(
        song: SongItem,
        targetSourceId: String,
        preferredQuality: String = "320k"
    ): Result<ResolvedAudioStream> = withContext(Dispatchers.IO) {
        // This is the same first-call fallback to the database as in resolveMusicStream.
        if (_plugins.value.isEmpty()) {
            val fromDb = pluginDao.getAll().map { it.toRecord() }
            if (fromDb.isNotEmpty()) {
                _plugins.value = fromDb
            }
        }
        // ceru_v2 插件优先，其次当前激活的插件
        val records = plugins.value.filter { record ->
            record.enabled && record.sources.any { it.sourceId.equals(targetSourceId, ignoreCase = true) }
        }.sortedWith(SourceStreamOrder())
        // The filter above already requires a declared matching source, so an empty list means no
        // enabled plugin offers targetSourceId.
        if (records.isEmpty()) {
            return@withContext Result.failure(
                IllegalStateException("未找到支持 ${targetSourceId.uppercase()} 的已安装音源插件")
            )
        }
        val qualities = buildQualityFallback(preferredQuality)
        var lastError: Throwable? = null
        for (record in records) {
            if (!ensurePluginLoaded(record, logFailure = false)) {
                lastError = IllegalStateException(_pluginErrors.value[record.id] ?: "插件加载失败")
                continue
            }
            // Because of that filter, spec is found for every record here; the target id itself,
            // not the spec's spelling, is what gets passed to the runtime.
            val spec = record.sources.firstOrNull { it.sourceId.equals(targetSourceId, ignoreCase = true) }
            val tryQualities = if (spec != null && spec.qualities.isNotEmpty()) {
                val supported = qualities.filter { q -> spec.qualities.any { it.equals(q, true) } }
                if (supported.isNotEmpty()) supported else listOf(spec.qualities.first())
            } else qualities
            for (quality in tryQualities) {
                try {
                    appendLog(
                        PluginLogEntry(
                            pluginName = record.name,
                            level = "INFO",
                            message = "切换音源解析: ${song.name} [$targetSourceId/$quality]"
                        )
                    )
                    val stream = runtime.getMusicStream(
                        pluginId = record.id,
                        source = targetSourceId,
                        song = song,
                        quality = quality
                    )
                    appendLog(
                        PluginLogEntry(
                            pluginName = record.name,
                            level = "INFO",
                            message = "换源成功 ($quality): ${stream.url.take(72)}..."
                        )
                    )
                    return@withContext Result.success(stream.copy(pluginName = record.name))
                } catch (t: Throwable) {
                    lastError = t
                    appendLog(
                        PluginLogEntry(
                            pluginName = record.name,
                            level = "WARN",
                            message = "[$targetSourceId/$quality] 换源失败: ${t.message}"
                        )
                    )
                }
            }
        }
        // As in resolveMusicStream, the error from the last failed attempt wins over the generic
        // message.
        Result.failure(lastError ?: IllegalStateException("该音源暂未解析到可用播放链接"))
    }

    /**
     * 音质降级链：从用户选择开始向下兜底
     * hires > flac24bit > flac > 320k > 128k
     */
    private fun buildQualityFallback(preferred: String): List<String> {
        val order = listOf("hires", "flac24bit", "flac", "320k", "128k")
        // Matching ignores case. "320k" gives [320k, 128k], "hires" gives all five, and an unknown
        // value such as "999k" falls back to [320k, 128k].
        val start = order.indexOfFirst { it.equals(preferred, true) }
        return if (start >= 0) order.drop(start) else listOf("320k", "128k")
    }

    /**
     * 测试插件是否可用。
     */
    suspend fun testPlugin(plugin: PluginRecord): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // The probe uses the plugin's first declared source, or "wy" when it declares none.
            val testSid = plugin.sources.firstOrNull()?.sourceId ?: "wy"
            // Known sample track for each source, used to probe stream resolution
            val testSong = when (testSid.lowercase()) {
                "tx" -> SongItem(songmid = "0039MnYb0qxYhV", source = "tx", name = "晴天", singer = "周杰伦")
                "kw" -> SongItem(songmid = "228908", source = "kw", name = "晴天", singer = "周杰伦")
                "kg" -> SongItem(songmid = "1", source = "kg", name = "晴天", singer = "周杰伦", hash = "4C285C68C0F9D3F3E19F5D8C1E3C92A4")
                else -> SongItem(songmid = "186016", source = "wy", name = "晴天", singer = "周杰伦")
            }
            // Unlike the resolve loops, this load logs failures, because a test is an explicit
            // user action.
            if (!ensurePluginLoaded(plugin, true)) {
                throw IllegalStateException(_pluginErrors.value[plugin.id] ?: "插件初始化失败")
            }
            // The first quality of the first declared source is used, or 128k when there is none;
            // the success text shows the first 64 URL characters.
            val quality = plugin.sources.firstOrNull()?.qualities?.firstOrNull() ?: "128k"
            val musicInfo = runtime.getMusicStream(plugin.id, testSid, testSong, quality)
            "测试通过 [$testSid/$quality] -> ${musicInfo.url.take(64)}..."
        }
    }

    /**
     * 使用指定音源从已安装插件中依次搜索。
     * 返回首个搜到结果的插件的歌曲列表，均失败返回空列表。
     */
    suspend fun searchBySource(keyword: String, sourceId: String, limit: Int = 30): List<SongItem> =
        withContext(Dispatchers.IO) {
            // 收集所有声明支持该音源的已启用插件
            val candidates = plugins.value.filter { record ->
                record.enabled && record.format == "ceru_v2" && record.sources.any {
                    it.sourceId.equals(sourceId, true)
                }
            }
            for (record in candidates) {
                if (!ensurePluginLoaded(record, logFailure = false)) continue
                // Each plugin gets 10 s. A timeout returns null and is treated like an empty
                // result, so the next candidate is tried.
                val result = withTimeoutOrNull(10_000) {
                    searchBySourceList(record, sourceId, keyword, limit)
                }
                if (!result.isNullOrEmpty()) return@withContext result
            }
            emptyList()
        }

    /**
     * 扫描所有已安装插件，汇总去重后的音源，使用第一个支持该音源的插件进行搜索。
     * @param keyword 搜索关键词
     * @param excludeSources 不搜索的音源ID集合
     * @param perSourceLimit 每个音源最多返回结果数
     */
    suspend fun searchInstalledPlugins(
        keyword: String,
        excludeSources: Set<String> = emptySet(),
        perSourceLimit: Int = 12
    ): List<SongItem> = withContext(Dispatchers.IO) {
        // 收集所有已启用 ceru_v2 插件的所有音源，去重
        val distinctPairs = mutableListOf<Pair<PluginRecord, String>>()
        // seen ensures each source id is searched once, by the first plugin in list order that
        // declares it. Ids are lowercased before the excludeSources check, so excludeSources must
        // contain lowercase ids.
        val seen = mutableSetOf<String>()
        for (record in plugins.value) {
            if (!record.enabled || record.format != "ceru_v2") continue
            for (spec in record.sources) {
                val sid = spec.sourceId.lowercase()
                if (sid in excludeSources) continue
                if (seen.add(sid)) distinctPairs.add(record to sid)
            }
        }
        if (distinctPairs.isEmpty()) return@withContext emptyList()
        // 全部音源并发搜索，互不阻塞
        val resultsPerSource = searchAllSources(distinctPairs, keyword, perSourceLimit)
        // 交织合并：各源第1首、第2首、第3首轮流排列，避免某源结果过多导致其余源排在队尾被截断
        val maxSize = resultsPerSource.maxOfOrNull { it.size } ?: 0
        val merged = mutableListOf<SongItem>()
        for (i in 0 until maxSize) {
            for (songs in resultsPerSource) {
                if (i < songs.size) merged.add(songs[i])
            }
        }
        merged
    }
    /**
     * 获取发现首页榜单
     */
    suspend fun getDiscoverCharts(sourceId: String): List<PlaylistSummary> = withContext(Dispatchers.IO) {
        // Chart lookup follows the same candidate rules as searchBySource, with 12 s per plugin
        // and the first non-empty result returned.
        val candidates = plugins.value.filter { record ->
            record.enabled && record.format == "ceru_v2" && record.sources.any {
                it.sourceId.equals(sourceId, true)
            }
        }
        for (record in candidates) {
            if (!ensurePluginLoaded(record, logFailure = false)) continue
            val result = withTimeoutOrNull(12_000) {
                DiscoverChartsFetcher(this@PluginManager, record, sourceId)()
            }
            if (!result.isNullOrEmpty()) return@withContext result
        }
        emptyList()
    }

    /**
     * 获取发现首页歌单列表
     */
    suspend fun getDiscoverPlaylists(sourceId: String, tag: String = "全部"): List<PlaylistSummary> = withContext(Dispatchers.IO) {
        // Playlist lookup uses the same pattern, passing tag through to the fetcher, which
        // defaults to the all-tags value.
        val candidates = plugins.value.filter { record ->
            record.enabled && record.format == "ceru_v2" && record.sources.any {
                it.sourceId.equals(sourceId, true)
            }
        }
        for (record in candidates) {
            if (!ensurePluginLoaded(record, logFailure = false)) continue
            val result = withTimeoutOrNull(12_000) {
                DiscoverPlaylistsFetcher(this@PluginManager, record, sourceId, tag)()
            }
            if (!result.isNullOrEmpty()) return@withContext result
        }
        emptyList()
    }

    /**
     * 获取集合（榜单或歌单）的详情歌曲列表
     */
    suspend fun getDiscoverCollectionTracks(summary: PlaylistSummary): List<SongItem> = withContext(Dispatchers.IO) {
        // Candidates are matched on the summary's own source id, and each gets 15 s because a full
        // track list can take longer.
        val candidates = plugins.value.filter { record ->
            record.enabled && record.format == "ceru_v2" && record.sources.any {
                it.sourceId.equals(summary.source, true)
            }
        }
        for (record in candidates) {
            if (!ensurePluginLoaded(record, logFailure = false)) continue
            val result = withTimeoutOrNull(15_000) {
                DiscoverCollectionTracksFetcher(this@PluginManager, record, summary)()
            }
            if (!result.isNullOrEmpty()) return@withContext result
        }
        emptyList()
    }

    suspend fun resolvePluginLyric(song: SongItem): String? {
        // The first enabled plugin declaring the song's source is chosen, otherwise the active
        // plugin, and the song's source id is passed even when the fallback does not declare it.
        val plugin = plugins.value.firstOrNull { record ->
            record.enabled && record.sources.any { it.sourceId.equals(song.source, ignoreCase = true) }
        } ?: getActivePlugin() ?: return null

        // No load step runs here; the runtime call relies on the plugin having been loaded
        // earlier, for example by warm-up or a stream resolve.
        return runtime.getLyric(plugin.id, song.source, song)
    }

    /**
     * This exposes the private extension to other classes in the module that hold a PluginEntity.
     */
    internal fun toRecord(entity: PluginEntity): PluginRecord = entity.toRecord()

    private fun PluginEntity.toRecord(): PluginRecord {
        // Malformed JSON, or JSON that parses to null, gives an empty source list instead of
        // throwing. Such a row still appears, but no source-matching lookup will pick it.
        val sources = runCatching {
            gson.fromJson<List<PluginSourceSpec>>(sourcesJson, sourcesListType).orEmpty()
        }.getOrDefault(emptyList())

        return PluginRecord(
            id = id,
            name = name,
            version = version,
            author = author,
            description = description,
            format = format,
            code = code,
            sources = sources,
            enabled = enabled,
            isActive = isActive,
            sourceUrl = sourceUrl,
            addedAt = addedAt
        )
    }
}
