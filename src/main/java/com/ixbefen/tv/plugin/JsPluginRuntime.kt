/*
 * Runs third-party JavaScript music plugins inside one hidden WebView page and exposes them to
 * Kotlin as suspend calls that return parsed app models. Each call registers a CompletableDeferred
 * under a random id in pendingCalls and posts a script that invokes a window.__ceru* function in
 * the page. It then waits until the page answers through the CeruNative bridge with resolveCall or
 * rejectCall. The page recognises three plugin formats (Ceru v2, LX and module.exports-style
 * "cr"), keeps one instance per pluginId, and sends its HTTP requests and hashing or cipher work
 * back to Kotlin through the same bridge. WebView work always goes through the main-thread
 * handler, HTTP work runs on the IO scope, and logs and notices leave through two shared flows. A
 * plugin must be loaded with loadAndInspectPlugin before its other calls, because the page finds
 * instances only by the pluginId given at load.
 */
package com.ixbefen.tv.plugin

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ixbefen.tv.data.model.PlaylistSummary
import com.ixbefen.tv.data.model.PluginLogEntry
import com.ixbefen.tv.data.model.PluginMeta
import com.ixbefen.tv.data.model.PluginSourceSpec
import com.ixbefen.tv.data.model.ResolvedAudioStream
import com.ixbefen.tv.data.model.SongItem
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import okhttp3.OkHttpClient

/**
 * 在隐藏的 WebView 中加载 V8 JS 沙盒，注入 CeruNative 原生桥接。
 * Ixbefen 原生插件直接运行在其中，HTTP/加密全部下沉到 Kotlin/OkHttp。
 */
class JsPluginRuntime(private val context: Context, internal val httpClient: OkHttpClient) {

    /**
     * Used only to turn Kotlin strings into quoted, escaped JavaScript string literals when
     * building scripts: a call id abc becomes "abc" with the quotes, and a null String becomes the
     * bare literal null.
     */
    private val gson = Gson()
    /**
     * Written and read only inside mainHandler posts, so every access happens on the main thread.
     * It stays null until the first init post has run, and also when construction failed; scripts
     * posted while it is null are dropped by the ?. call, and the waiting caller is then ended
     * only by its timeout.
     */
    private var webView: WebView? = null
    /**
     * WebView methods must run on the thread that created the view, here the main looper, so init,
     * callJs, unloadPlugin and dispatchHttpResult all post their WebView work through this handler
     * instead of touching the view from coroutine or bridge threads.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Runs bridge HTTP requests off the main thread. The SupervisorJob keeps one failing request
     * job from cancelling the scope or the other requests; nothing in this class cancels the
     * scope.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * This completes at most once. Success comes from onSandboxReady (or ReadyWebViewClient, 300 ms
     * after the page finishes); failure comes from a main-frame load error or from the WebView
     * constructor throwing. Every completion is guarded
     * by isCompleted and nothing resets it, so once it has failed, every later awaitReady rethrows
     * that first failure.
     */
    internal val readyDeferred = CompletableDeferred<Unit>()
    /**
     * Maps a call id to the deferred its callJs caller is awaiting. Bridge methods run on a
     * WebView background thread while callJs adds and removes entries from a coroutine, hence the
     * concurrent map. An entry leaves the map once, through whichever side removes it first:
     * resolveCall or rejectCall after an answer, or the finally in callJs after timeout or
     * cancellation. A late answer then finds nothing and is ignored.
     */
    private val pendingCalls = ConcurrentHashMap<String, CompletableDeferred<String>>()

    /**
     * Bridge threads call tryEmit, which never suspends. With no collector the entry is simply not
     * delivered; with a collector lagging by more than 128 entries tryEmit returns false and the
     * entry is dropped rather than blocking the page's console call.
     */
    internal val _logs = MutableSharedFlow<PluginLogEntry>(extraBufferCapacity = 128)
    val logs: SharedFlow<PluginLogEntry> = _logs.asSharedFlow()
    /**
     * Carries the plugin name with the raw notice payload JSON; the notice type is not part of the
     * pair and survives only in the log line. Beyond 16 buffered items notices are dropped the
     * same way as logs.
     */
    private val _notices = MutableSharedFlow<Pair<String, String>>(extraBufferCapacity = 16)
    val notices: SharedFlow<Pair<String, String>> = _notices.asSharedFlow()

    /**
     * Returns at once; the WebView is built later on the main thread. Posts run in order, so once
     * one post has stored webView every later one returns at the null check, which lets awaitReady
     * call this on every use. The bridge and clients are attached before loadDataWithBaseURL, so
     * CeruNative already exists when the page script runs and makes its final onSandboxReady call.
     */
    fun init() {
        mainHandler.post {
            if (webView != null) return@post
            try {
                // The application context is used so the long-lived WebView does not hold on to
                // the Context passed in, which may be an Activity.
                val wv = WebView(context.applicationContext)
                // JavaScript must be on for the sandbox to run at all; the cache and mixed-content
                // settings apply only to loads the page itself makes, since plugin HTTP goes
                // through the bridge to OkHttp.
                with(wv.settings) {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    cacheMode = WebSettings.LOAD_NO_CACHE
                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                }
                // The name CeruNative must match every CeruNative.* call in SANDBOX_HTML; only
                // NativeBridge methods marked @JavascriptInterface are reachable from the page.
                wv.addJavascriptInterface(NativeBridge(), "CeruNative")
                wv.webChromeClient = ConsoleLogChromeClient(this)
                wv.webViewClient = ReadyWebViewClient(this)
                wv.loadDataWithBaseURL(
                    "https://ixbefen.local/",
                    SANDBOX_HTML,
                    "text/html",
                    "UTF-8",
                    null
                )
                // Stored only after loading began. If the constructor or a setter throws, webView
                // stays null and a later init builds a new view, but readyDeferred has already
                // failed, so awaitReady keeps rethrowing that first error.
                webView = wv
            } catch (e: Throwable) {
                if (!readyDeferred.isCompleted) readyDeferred.completeExceptionally(e)
            }
        }
    }

    /**
     * Calls init on each use, which costs one post once the view exists. The 25 000 ms limit
     * covers only sandbox start-up: on expiry withTimeout throws TimeoutCancellationException,
     * readyDeferred stays open, and the next call waits afresh.
     */
    suspend fun awaitReady() {
        init()
        withTimeout(25_000) { readyDeferred.await() }
    }

    /**
     * Bridges one Kotlin call to one async page function, which answers by calling
     * CeruNative.resolveCall or rejectCall once with the call id. resolveCall hands back the raw
     * JSON text; rejectCall surfaces here as a RuntimeException from await. The total wait can
     * reach 25 s for readiness plus timeoutMs for the answer, e.g. 55 s for a plugin load, and a
     * late answer ends in TimeoutCancellationException.
     */
    private suspend fun callJs(jsFnName: String, argsJson: String, timeoutMs: Long = 30_000): String {
        awaitReady()
        // A random UUID per call keeps concurrent calls to the same page function apart.
        val callId = UUID.randomUUID().toString()
        val deferred = CompletableDeferred<String>()
        // Registered before the script is posted, so even an immediate answer from the page finds
        // its deferred.
        pendingCalls[callId] = deferred
        // 用 Gson 把参数转义为 JS 字符串字面量，安全传入 JS
        val argsLiteral = gson.toJson(argsJson)
        val callIdLiteral = gson.toJson(callId)
        // jsFnName is spliced into the script unquoted; every caller in this class passes a fixed
        // __ceru* name. The typeof check turns a missing page function into an immediate rejection
        // instead of a silent wait for the timeout, and the catch reports anything thrown while
        // starting the call.
        val script = """
            (function(){
              try {
                if (typeof window.$jsFnName !== 'function') {
                  CeruNative.rejectCall($callIdLiteral, 'V8沙盒函数未就绪($jsFnName)，请检查电视WebView版本');
                  return;
                }
                window.$jsFnName($callIdLiteral, $argsLiteral);
              } catch (e) {
                try { CeruNative.rejectCall($callIdLiteral, (e && e.message) ? e.message : String(e)); } catch (_) {}
              }
            })();
        """.trimIndent()
        // The evaluateJavascript result callback is null: answers come only through the bridge,
        // never through the script's return value.
        mainHandler.post { webView?.evaluateJavascript(script, null) }
        return try {
            // Timeout or cancellation here does not reach the page: each plugin operation there
            // gets an abort signal that nothing aborts and a 30 s deadlineAt value, so the page
            // may finish the work later, and its answer is then discarded.
            withTimeout(timeoutMs) { deferred.await() }
        } finally {
            // Removes the entry whatever the outcome; after a normal answer the bridge has already
            // removed it, so this is then a no-op.
            pendingCalls.remove(callId)
        }
    }

    /** 加载插件并提取元信息（解析 header 注释或 cr export）。*/
    suspend fun loadAndInspectPlugin(pluginId: String, code: String): PluginMeta {
        // In the page, __ceruLoadPlugin picks a format from the source text: Ceru v2 when it
        // assigns both exports.manifest and exports.activate, LX when it refers to lx globals or
        // EVENT_NAMES and is not v2, otherwise cr. It runs the code through new Function with
        // injected globals, stores the instance in the page's plugins map under pluginId,
        // replacing any earlier instance with that id, and answers with format, pluginInfo and
        // sources. Header tags such as @name and @version supply fallback metadata in all three
        // formats.
        val argsJson = JsonObject().apply {
            addProperty("pluginId", pluginId)
            addProperty("code", code)
        }.toString()
        // The 30 s covers running the plugin, awaiting a v2 plugin's activate(ctx), and for LX
        // plugins up to 1.5 s more waiting for lx.send('inited'), which may replace the source
        // list taken from a MUSIC_QUALITY constant or the page's built-in default table. A load
        // failure in the page arrives as a RuntimeException and is not caught here.
        val resultJson = callJs("__ceruLoadPlugin", argsJson, timeoutMs = 30_000)
        // Unlike the lookup methods this parse is not wrapped in a catch: a reply that is not a
        // JSON object throws to the caller.
        val root = JsonParser.parseString(resultJson).asJsonObject
        // A missing pluginInfo gives an empty object, so every metadata field below falls back to
        // its default.
        val pluginInfo = root.getAsJsonObject("pluginInfo") ?: JsonObject()
        // The page sends format in each of its three answers ("ceru_v2", "lx", "cr"); "cr" is used
        // here only if the key is absent.
        val format = root.get("format")?.asString ?: "cr"
        val sources = mutableListOf<PluginSourceSpec>()
        val sourcesEl = root.get("sources")
        if (sourcesEl != null && sourcesEl.isJsonObject) {
            // Keys are the source ids chosen in the page. For v2 plugins they come from
            // manifest.contributes.providers, or from registered providers when none are declared,
            // mapped by mapProviderIdToSourceId: a leading "ceru." is removed, netease, qq, kuwo,
            // kugou and migu become wy, tx, kw, kg and mg, other ids pass through lowercased, and
            // an empty id becomes wy.
            for ((sid, qv) in sourcesEl.asJsonObject.entrySet()) {
                if (qv.isJsonObject) {
                    val obj = qv.asJsonObject
                    // The page fills name for every format, so sourceDisplayName is reached when
                    // the name key is absent.
                    val sName = obj.get("name")?.asString ?: sourceDisplayName(sid)
                    // Normalize qualities (support both qualitys and qualities keys)
                    val arr = obj.getAsJsonArray("qualitys") ?: obj.getAsJsonArray("qualities")
                    val list = mutableListOf<String>()
                    if (arr != null) {
                        // The page writes the list under qualitys in every format, so qualities is
                        // only a fallback. Non-primitive entries are skipped and primitives kept
                        // as text, so a numeric quality 320 becomes "320"; order is preserved.
                        arr.forEach { q -> if (q.isJsonPrimitive) list.add(q.asString) }
                    }
                    // An empty or absent list becomes 128k, 320k and flac, matching the page's own
                    // default.
                    if (list.isEmpty()) list.addAll(listOf("128k", "320k", "flac"))
                    // Source entries whose value is not an object are skipped without error.
                    sources.add(PluginSourceSpec(sid, sName, list))
                }
            }
        }
        // Blank name, version or author fall back to the same defaults the page's parseHeaderMeta
        // uses; description keeps whatever text was sent, blank included.
        return PluginMeta(
            name = pluginInfo.get("name")?.asString?.takeIf { it.isNotBlank() } ?: "未命名插件",
            version = pluginInfo.get("version")?.asString?.takeIf { it.isNotBlank() } ?: "1.0.0",
            author = pluginInfo.get("author")?.asString?.takeIf { it.isNotBlank() } ?: "Unknown",
            description = pluginInfo.get("description")?.asString ?: "",
            pluginFormat = format,
            sources = sources
        )
    }

    /** 调用插件的 musicUrl 解析播放链接，尽量构建原生插件能识别的完整 musicInfo。*/
    suspend fun getMusicStream(pluginId: String, source: String, song: SongItem, quality: String): ResolvedAudioStream {
        val mi = JsonObject().apply {
            addProperty("name", song.name)
            addProperty("singer", song.singer)
            addProperty("albumName", song.albumName)
            addProperty("albumId", song.albumId)
            addProperty("source", song.source)
            addProperty("interval", song.interval)
            addProperty("songmid", song.songmid)
            addProperty("id", song.songmid.ifBlank { song.hash })
            addProperty("hash", song.hash.ifBlank { song.songmid })
            addProperty("img", song.img)
            addProperty("strMediaMid", song.songmid)
            addProperty("copyrightId", song.songmid)
        }
        val argsJson = JsonObject().apply {
            addProperty("pluginId", pluginId)
            addProperty("source", source)
            add("musicInfo", mi)
            addProperty("quality", quality)
        }.toString()
        // In the page an LX plugin's request handler gets { source, action: 'musicUrl', info: {
        // musicInfo, type: quality } }, a cr plugin's exported musicUrl gets (source, musicInfo,
        // quality), and a v2 instance picks the provider whose mapped id equals source, else the
        // first registered one. For v2 it first resolves a cached or freshly built track ref when
        // musicInfo's source matches that provider, then searches name plus singer with limit 10
        // and resolves the three best-ranked hits in turn. Any thrown error arrives here as a
        // RuntimeException.
        val resultJson = callJs("__ceruInvokeMusicUrl", argsJson, timeoutMs = 30_000)
        // The page ranks those search hits by adding 12 when the title equals the song name or 6
        // when it only contains it, and 6 when the artist text contains the first singer name
        // split on 、 / , or &; e.g. title "song a (live)" by "x" against name "song a", singer
        // "x/y" scores 6 + 6 = 12.
        val resultEl = JsonParser.parseString(resultJson)
        // Accepts a bare URL string or an object carrying url, data or data.url; the v2 path
        // always answers { url, headers }.
        val (url, headers) = extractStreamInfo(resultEl)
        
        if (url.isNullOrBlank() || (!url.startsWith("http://") && !url.startsWith("https://"))) {
            throw IllegalStateException("插件返回了无效的音频链接: ${resultJson.take(180)}")
        }
        // The quality stored is the one requested, not one read from the reply.
        return ResolvedAudioStream(url, quality, headers)
    }

    suspend fun searchTracks(pluginId: String, source: String, keyword: String, limit: Int = 25): List<SongItem> {
        // Every failure here ends in an empty list: not ready, timeout, rejection or unparsable
        // JSON. Callers cannot tell "no results" from "failed".
        // The caller's own cancellation is passed on (ensureActive below), as in the other lookups.
        return try {
            val argsJson = JsonObject().apply {
                addProperty("pluginId", pluginId)
                addProperty("source", source)
                addProperty("keyword", keyword)
                addProperty("limit", limit)
            }.toString()
            // Only Ceru v2 instances define search in the page, so for LX and cr plugins the
            // answer is always "[]"; the page also answers "[]" instead of rejecting when the
            // plugin throws. The v2 path searches the provider matched to source (else the first
            // one), with limit defaulting to 25, normalizes hits into the SongItem fields and
            // remembers each hit's ref for later stream and lyric calls.
            val resultJson = callJs("__ceruInvokeSearch", argsJson, timeoutMs = 12_000)
            val resultEl = JsonParser.parseString(resultJson)
            // A non-array reply is treated as no usable results, not as an error.
            if (!resultEl.isJsonArray) return emptyList()
            
            val results = mutableListOf<SongItem>()
            resultEl.asJsonArray.forEach { e ->
                if (e.isJsonObject) {
                    val obj = e.asJsonObject
                    // JSON null is a JsonNull element rather than Kotlin null, so the elvis
                    // defaults do not cover it; asString on a null or non-primitive field throws,
                    // and the catch below then discards the whole list, not just that item.
                    val sMid = obj.get("songmid")?.asString?.trim() ?: ""
                    val sName = obj.get("name")?.asString?.trim() ?: ""
                    // Items without a non-empty trimmed songmid and name are skipped; e.g.
                    // {"songmid":"  ","name":"A"} is dropped.
                    if (sMid.isNotEmpty() && sName.isNotEmpty()) {
                        // Defaults for source, singer and interval also replace blank strings. v2
                        // tracks without an interval get one from their duration: values above
                        // 10000 count as milliseconds and others as seconds, so 215000 and 215
                        // both become "03:35", and 0 becomes "00:00".
                        results.add(
                            SongItem(
                                songmid = sMid,
                                source = obj.get("source")?.asString?.takeIf { it.isNotBlank() } ?: source,
                                name = sName,
                                singer = obj.get("singer")?.asString?.takeIf { it.isNotBlank() } ?: "未知歌手",
                                albumName = obj.get("albumName")?.asString ?: "",
                                albumId = obj.get("albumId")?.asString ?: "",
                                interval = obj.get("interval")?.asString?.takeIf { it.isNotBlank() } ?: "00:00",
                                img = obj.get("img")?.asString ?: "",
                                hash = obj.get("hash")?.asString ?: ""
                            )
                        )
                    }
                }
            }
            results
        } catch (e: Throwable) {
            // A TimeoutCancellationException from the withTimeout inside callJs does not cancel
            // the caller's job, so a timeout still ends in an empty list; only cancellation of the
            // calling coroutine is rethrown here.
            currentCoroutineContext().ensureActive()
            emptyList()
        }
    }

    suspend fun getPluginCharts(pluginId: String, source: String): List<PlaylistSummary> {
        return try {
            val argsJson = JsonObject().apply {
                addProperty("pluginId", pluginId)
                addProperty("source", source)
            }.toString()
            // In the page only v2 providers with charts.list answer. The page keeps at most the
            // first 18 charts, drops entries without id or name, uses the author text 官方榜单 when
            // none is given, and stores each chart's ref under "c:" plus its id for
            // getPluginCollectionTracks.
            val resultJson = callJs("__ceruInvokeCharts", argsJson, timeoutMs = 15_000)
            // Charts are marked with isChart = true so a later getPluginCollectionTracks call
            // can pass isChart and reach the chart lookup, not the playlist lookup.
            parsePlaylistsArray(resultJson, source, isChart = true)
        } catch (e: Throwable) {
            currentCoroutineContext().ensureActive()
            emptyList()
        }
    }

    suspend fun getPluginPlaylists(pluginId: String, source: String, tag: String = "全部"): List<PlaylistSummary> {
        return try {
            val argsJson = JsonObject().apply {
                addProperty("pluginId", pluginId)
                addProperty("source", source)
                addProperty("tag", tag)
            }.toString()
            // The default tag 全部 matches the page's test for "all": a blank tag or 全部 selects the
            // first category labelled 全部, 推荐歌单, 推荐, 每日推荐, 热门 or 最热, else the first category; any
            // other tag picks a category whose label contains it or is contained in it, else the
            // first. The page then calls playlists.list(category, undefined, op), retrying with {
            // limit: 24 } and then ({ category, limit: 24 }, op) while no items come back, keeps
            // at most 24 and stores refs under "p:".
            val resultJson = callJs("__ceruInvokePlaylists", argsJson, timeoutMs = 15_000)
            // isChart false makes a later getPluginCollectionTracks call for these summaries take
            // the playlist lookup.
            parsePlaylistsArray(resultJson, source, isChart = false)
        } catch (e: Throwable) {
            currentCoroutineContext().ensureActive()
            emptyList()
        }
    }

    suspend fun getPluginCollectionTracks(pluginId: String, source: String, collectionId: String, isChart: Boolean): List<SongItem> {
        return try {
            val argsJson = JsonObject().apply {
                addProperty("pluginId", pluginId)
                addProperty("source", source)
                addProperty("id", collectionId)
                addProperty("isChart", isChart)
            }.toString()
            // A chart id is looked up as "c:" plus id and a playlist id as "p:" plus id in the v2
            // instance's cached refs; if the ref is not cached, for example when the list came
            // from another load of the plugin, a bare { kind, providerId, id } ref is built
            // instead. Each lookup is tried without a cursor, then once more with { limit: 80 } if
            // no items came back. Non-v2 plugins answer "[]".
            val resultJson = callJs("__ceruInvokeCollectionTracks", argsJson, timeoutMs = 18_000)
            // Tracks pass the same item rules as search results.
            parseSongsArray(resultJson, source)
        } catch (e: Throwable) {
            currentCoroutineContext().ensureActive()
            emptyList()
        }
    }

    /**
     * Keeps objects with a non-empty trimmed id and name; e.g.
     * [{"id":"1","name":"Top"},{"id":"","name":"X"},5] yields one summary. Exceptions from
     * JsonParser or from field conversion propagate to the caller's catch, which returns an empty
     * list.
     */
    private fun parsePlaylistsArray(resultStr: String, defaultSource: String, isChart: Boolean): List<PlaylistSummary> {
        val resultEl = JsonParser.parseString(resultStr)
        if (!resultEl.isJsonArray) return emptyList()
        val list = mutableListOf<PlaylistSummary>()
        resultEl.asJsonArray.forEach { e ->
            if (e.isJsonObject) {
                val obj = e.asJsonObject
                val id = obj.get("id")?.asString?.trim() ?: ""
                val name = obj.get("name")?.asString?.trim() ?: ""
                if (id.isNotEmpty() && name.isNotEmpty()) {
                    list.add(
                        PlaylistSummary(
                            id = id,
                            name = name,
                            img = obj.get("img")?.asString ?: "",
                            author = obj.get("author")?.asString ?: "",
                            playCount = obj.get("playCount")?.asString ?: "",
                            trackCount = obj.get("trackCount")?.asInt ?: 0,
                            description = obj.get("description")?.asString ?: "",
                            source = obj.get("source")?.asString?.takeIf { it.isNotBlank() } ?: defaultSource,
                            isChart = isChart
                        )
                    )
                }
            }
        }
        return list
    }

    /**
     * Same item rules and defaults as the loop in searchTracks; any conversion error propagates to
     * the caller's catch and empties the whole result.
     */
    private fun parseSongsArray(resultStr: String, defaultSource: String): List<SongItem> {
        val resultEl = JsonParser.parseString(resultStr)
        if (!resultEl.isJsonArray) return emptyList()
        val results = mutableListOf<SongItem>()
        resultEl.asJsonArray.forEach { e ->
            if (e.isJsonObject) {
                val obj = e.asJsonObject
                val sMid = obj.get("songmid")?.asString?.trim() ?: ""
                val sName = obj.get("name")?.asString?.trim() ?: ""
                if (sMid.isNotEmpty() && sName.isNotEmpty()) {
                    results.add(
                        SongItem(
                            songmid = sMid,
                            source = obj.get("source")?.asString?.takeIf { it.isNotBlank() } ?: defaultSource,
                            name = sName,
                            singer = obj.get("singer")?.asString?.takeIf { it.isNotBlank() } ?: "未知歌手",
                            albumName = obj.get("albumName")?.asString ?: "",
                            albumId = obj.get("albumId")?.asString ?: "",
                            interval = obj.get("interval")?.asString?.takeIf { it.isNotBlank() } ?: "00:00",
                            img = obj.get("img")?.asString ?: "",
                            hash = obj.get("hash")?.asString ?: ""
                        )
                    )
                }
            }
        }
        return results
    }

    suspend fun getLyric(pluginId: String, source: String, song: SongItem): String? {
        return try {
            // Sends fewer fields than getMusicStream, and id is always songmid, without the hash
            // fallback. In the page, LX plugins get a request with action 'lyric', cr plugins
            // their exported getLyric, and v2 plugins provider.tracks.lyrics on the cached ref or
            // a bare one; v2 lines become LRC text, e.g. startTimeMs 83456 gives "[01:23.45]". A
            // plugin with no lyric function answers the string "null".
            val mi = JsonObject().apply {
                addProperty("name", song.name)
                addProperty("singer", song.singer)
                addProperty("source", song.source)
                addProperty("songmid", song.songmid)
                addProperty("id", song.songmid)
                addProperty("hash", song.hash)
            }
            val argsJson = JsonObject().apply {
                addProperty("pluginId", pluginId)
                addProperty("source", source)
                add("musicInfo", mi)
            }.toString()
            val resultJson = callJs("__ceruInvokeLyric", argsJson, timeoutMs = 15_000)
            val resultEl = JsonParser.parseString(resultJson)
            // A JSON null reply falls to the else branch and gives null; for objects the keys are
            // tried in the order lyric, lrc, rawLrc.
            when {
                resultEl.isJsonPrimitive && resultEl.asJsonPrimitive.isString -> resultEl.asString
                resultEl.isJsonObject -> resultEl.asJsonObject.get("lyric")?.asString
                    ?: resultEl.asJsonObject.get("lrc")?.asString
                    ?: resultEl.asJsonObject.get("rawLrc")?.asString
                else -> null
            }
        } catch (e: Throwable) {
            // As in searchTracks, only the caller's own cancellation escapes; every other failure
            // yields null.
            currentCoroutineContext().ensureActive()
            null
        }
    }

    /**
     * Fire-and-forget: it neither waits for readiness nor gets an answer. In the page the
     * instance's disposers, which only v2 plugins fill through ctx.effects.add, run one by one
     * with errors ignored, and the id is removed; afterwards getMusicStream for that id fails with
     * the page's not-loaded message and the other lookups return empty lists or null. If the
     * sandbox has not defined __ceruUnloadPlugin yet, the script throws inside the page and
     * nothing changes.
     */
    fun unloadPlugin(pluginId: String) {
        mainHandler.post {
            // The plugin id is quoted with gson so any characters in it stay inside the string
            // literal.
            webView?.evaluateJavascript("window.__ceruUnloadPlugin(${gson.toJson(pluginId)});", null)
        }
    }

    private fun extractStreamInfo(el: JsonElement): Pair<String?, Map<String, String>> {
        if (el.isJsonPrimitive && el.asJsonPrimitive.isString) {
            return Pair(el.asString, emptyMap())
        }
        if (el.isJsonObject) {
            val obj = el.asJsonObject
            val headers = mutableMapOf<String, String>()
            val headersEl = obj.get("headers") ?: obj.get("requestHeaders")
            if (headersEl?.isJsonObject == true) {
                for ((k, v) in headersEl.asJsonObject.entrySet()) {
                    if (v.isJsonPrimitive) {
                        headers[k] = v.asString
                    }
                }
            }
            // 标准 cr 形态：{ url } / 部分：{ data: { url } } / data: "url"
            val urlEl = obj.get("url")
            if (urlEl != null && urlEl.isJsonPrimitive) return Pair(urlEl.asString, headers)
            val dataEl = obj.get("data")
            if (dataEl != null) {
                if (dataEl.isJsonPrimitive) return Pair(dataEl.asString, headers)
                if (dataEl.isJsonObject) {
                    val u = dataEl.asJsonObject.get("url")
                    if (u != null && u.isJsonPrimitive) return Pair(u.asString, headers)
                }
            }
        }
        return Pair(null, emptyMap())
    }

    /**
     * Mirrors the page's getSourceName but lowercases first, so "KW" maps like "kw", while the
     * page's lookup is case-sensitive. Unknown ids become the upper-cased id followed by 音乐, e.g.
     * "ab" gives "AB音乐".
     */
    private fun sourceDisplayName(sourceId: String): String = when (sourceId.lowercase(Locale.ROOT)) {
        "wy" -> "网易云音乐"
        "tx" -> "QQ音乐"
        "mg" -> "咪咕音乐"
        "kw" -> "酷我音乐"
        "kg" -> "酷狗音乐"
        "qishui" -> "汽水音乐"
        else -> "${sourceId.uppercase(Locale.ROOT)}音乐"
    }

    inner class NativeBridge {
        /**
         * The page calls this as its last statement, after every window.__ceru* function is
         * defined, so once readyDeferred completes callJs can invoke any of them.
         */
        @JavascriptInterface
        fun onSandboxReady() {
            if (!readyDeferred.isCompleted) readyDeferred.complete(Unit)
        }

        /**
         * Completes the caller's await with the raw JSON text. Removing first makes a second
         * answer for the same id, or an answer after callJs gave up, a no-op.
         */
        @JavascriptInterface
        fun resolveCall(callId: String, resultJson: String) {
            pendingCalls.remove(callId)?.complete(resultJson)
        }

        /**
         * The page sends the thrown error's message, or String(e) when there is none; it becomes
         * the RuntimeException message seen by callers of loadAndInspectPlugin and getMusicStream.
         */
        @JavascriptInterface
        fun rejectCall(callId: String, errorMsg: String) {
            pendingCalls.remove(callId)?.completeExceptionally(RuntimeException(errorMsg))
        }

        /**
         * The page's console wrappers map log and info to INFO and warn, error and debug to their
         * own levels; strings pass as they are, Errors as their message, other values as JSON.
         * Here the level is upper-cased and the message cut to 500 characters.
         */
        @JavascriptInterface
        fun log(pluginName: String, level: String, message: String) {
            _logs.tryEmit(PluginLogEntry(pluginName = pluginName, level = level.uppercase(Locale.ROOT), message = message.take(500)))
        }

        /**
         * Reached from ixbefen.NoticeCenter, and for LX plugins from lx.send('updateAlert', data)
         * with type 'update'. The full payload goes to notices, while the log copy carries the
         * type and at most 300 characters of payload.
         */
        @JavascriptInterface
        fun notice(pluginName: String, type: String, payloadJson: String) {
            _notices.tryEmit(pluginName to payloadJson)
            _logs.tryEmit(PluginLogEntry(pluginName = pluginName, level = "INFO", message = "[$type] ${payloadJson.take(300)}"))
        }

        /**
         * Unlike the other digests this one takes text and its return value reaches the plugin
         * unchanged; the page turns non-string input into UTF-8 text first.
         */
        @JavascriptInterface
        fun md5(input: String): String = CryptoUtils.md5Hex(input)

        /**
         * The bridge carries only strings, so bytes cross it as base64 both ways. The page's sha1
         * and sha256 helpers turn the result into hex, and createHash collects every update chunk
         * and sends them in one call at digest(), with md5 as the default algorithm.
         */
        @JavascriptInterface
        fun hashDigest(algorithm: String, dataB64: String): String {
            val data = CryptoUtils.base64ToBytes(dataB64)
            return CryptoUtils.bytesToBase64(CryptoUtils.digestBytes(algorithm, data))
        }

        /**
         * Called from createHmac, whose key goes through CeruBuffer.from, so a string key is used
         * as its UTF-8 bytes; sha256 is the default algorithm and all chunks are sent together at
         * digest().
         */
        @JavascriptInterface
        fun hmacDigest(algorithm: String, keyB64: String, dataB64: String): String {
            val key = CryptoUtils.base64ToBytes(keyB64)
            val data = CryptoUtils.base64ToBytes(dataB64)
            return CryptoUtils.bytesToBase64(CryptoUtils.hmacBytes(algorithm, key, data))
        }

        /**
         * The page wraps the base64 answer back into a CeruBuffer.
         */
        @JavascriptInterface
        fun randomBytes(size: Int): String = CryptoUtils.bytesToBase64(CryptoUtils.randomBytes(size))

        /**
         * mode is the algorithm name the plugin passed, with aes-128-cbc as the page's default.
         * The page sends "" when no IV was given, which becomes null here. Its createCipheriv
         * buffers input in update, returning empty output, and encrypts everything in final; its
         * utils.aesEncrypt JSON-encodes non-buffer objects before encrypting.
         */
        @JavascriptInterface
        fun aesEncrypt(dataB64: String, mode: String, keyB64: String, ivB64: String): String {
            val data = CryptoUtils.base64ToBytes(dataB64)
            val key = CryptoUtils.base64ToBytes(keyB64)
            val iv = if (ivB64.isNotEmpty()) CryptoUtils.base64ToBytes(ivB64) else null
            return CryptoUtils.bytesToBase64(CryptoUtils.aesEncrypt(data, mode, key, iv))
        }

        /**
         * Same conversions as aesEncrypt in reverse; createDecipheriv likewise collects input
         * until final, and the plaintext returns to the page as base64 bytes that the plugin reads
         * with toString.
         */
        @JavascriptInterface
        fun aesDecrypt(dataB64: String, mode: String, keyB64: String, ivB64: String): String {
            val data = CryptoUtils.base64ToBytes(dataB64)
            val key = CryptoUtils.base64ToBytes(keyB64)
            val iv = if (ivB64.isNotEmpty()) CryptoUtils.base64ToBytes(ivB64) else null
            return CryptoUtils.bytesToBase64(CryptoUtils.aesDecrypt(data, mode, key, iv))
        }

        /**
         * The page passes text, converting buffers to UTF-8 text first; it is encoded back to
         * UTF-8 bytes here, and the string from CryptoUtils goes to the plugin unchanged.
         */
        @JavascriptInterface
        fun rsaEncrypt(dataStr: String, pemKey: String): String {
            return CryptoUtils.rsaEncryptPkcs1Base64(dataStr.toByteArray(Charsets.UTF_8), pemKey)
        }

        /** 核心：JS 异步 HTTP 请求委派给原生 OkHttp，结果通过 evaluateJavascript 回传。*/
        @JavascriptInterface
        fun httpRequest(reqId: String, url: String, optionsJson: String) {
            // Returns to the page at once; the request runs on ioScope and its outcome comes back
            // through dispatchHttpResult. On the page side nativeRequest builds ids from a counter
            // and the clock, e.g. req_3_ followed by the time, stores the promise callbacks in
            // httpPending under that id, and passes the options, such as method, headers, body,
            // timeoutMs and raw, as one JSON string. A callback-style call gets (err, resp, body)
            // and a no-op cancel function.
            ioScope.launch {
                NativeBridgeHttpRequest(optionsJson, this@JsPluginRuntime, url, this@NativeBridge, reqId).run()
            }
        }

        internal fun dispatchHttpResult(reqId: String, resultJson: String?, errorMsg: String?) {
            // Quoting with gson turns a null resultJson or errorMsg into a JS null. In the page,
            // __ceruResolveHttp ignores unknown ids, rejects when errorMsg is non-empty, and
            // otherwise reads statusCode, headers, finalUrl and rawBody; unless the request set
            // raw: true, the body is JSON-parsed when the content-type header (looked up by its
            // lower-case key) includes application/json or the text starts with { or [, and a
            // parse failure keeps the text. The promise resolves to status, statusCode, url,
            // headers, body and raw.
            val script = "window.__ceruResolveHttp(${gson.toJson(reqId)}, ${gson.toJson(resultJson)}, ${gson.toJson(errorMsg)});"
            // Posted because evaluateJavascript must run on the WebView's thread, whichever thread
            // delivers the result.
            mainHandler.post { webView?.evaluateJavascript(script, null) }
        }
    }

    /**
     * Holds only SANDBOX_HTML. The page adds polyfills for older WebViews, then keeps three maps
     * in page memory: plugins by id, pending HTTP requests by reqId, and v2 storage keyed
     * pluginId:key. CeruBuffer, exposed as Buffer, is a Uint8Array with utf8, hex and base64
     * conversions. v2 plugins get a ctx whose permission queries report granted, whose toast and
     * notify only log, and whose http.create client adds query, json and form handling and throws
     * HttpError for non-2xx statuses unless throwHttpErrors is false. zlib inflate and deflate
     * return their input unchanged.
     */
    companion object {
        /**
         * LX Music 插件必须有一个 JS 沙盒运行。这个 HTML 会创建一个带 `globalThis.lx`
         * 与 `globalThis.ixbefen` (兼容 cr 模式) 的全局作用域，并把插件代码注入其中。
         */
        private val SANDBOX_HTML = """<!DOCTYPE html>
<html>
<head><meta charset="utf-8"></head>
<body>
<script>
(function() {
  // Compatibility polyfills for older Android TV WebViews (e.g. Skyworth/Coocaa Chrome 55-79)
  if (typeof globalThis === 'undefined') { window.globalThis = window; }
  if (!String.prototype.padStart) {
    String.prototype.padStart = function(len, pad) {
      var s = String(this);
      var p = pad === undefined ? ' ' : String(pad);
      while (s.length < len) s = p + s;
      return s;
    };
  }
  if (!Object.fromEntries) {
    Object.fromEntries = function(entries) {
      var obj = {};
      if (entries) {
        for (var i = 0; i < entries.length; i++) { obj[entries[i][0]] = entries[i][1]; }
      }
      return obj;
    };
  }
  if (!Array.prototype.flat) {
    Array.prototype.flat = function(depth) {
      var d = depth === undefined ? 1 : Number(depth);
      return this.reduce(function(acc, val) {
        return acc.concat(d > 1 && Array.isArray(val) ? val.flat(d - 1) : val);
      }, []);
    };
  }
  if (typeof TextEncoder === 'undefined') {
    window.TextEncoder = function() {};
    window.TextEncoder.prototype.encode = function(str) {
      var utf8 = unescape(encodeURIComponent(String(str || '')));
      var arr = new Uint8Array(utf8.length);
      for (var i = 0; i < utf8.length; i++) arr[i] = utf8.charCodeAt(i);
      return arr;
    };
  }
  if (typeof TextDecoder === 'undefined') {
    window.TextDecoder = function() {};
    window.TextDecoder.prototype.decode = function(bytes) {
      var bin = '';
      var arr = bytes instanceof Uint8Array ? bytes : new Uint8Array(bytes || []);
      for (var i = 0; i < arr.length; i++) bin += String.fromCharCode(arr[i]);
      try { return decodeURIComponent(escape(bin)); } catch (e) { return bin; }
    };
  }

  const plugins = new Map();
  const httpPending = new Map();
  const pluginStorage = new Map();
  let httpSeq = 0;

  function bytesToBase64(bytes) {
    let bin = '';
    for (let i = 0; i < bytes.length; i++) bin += String.fromCharCode(bytes[i]);
    return btoa(bin);
  }
  function base64ToBytes(b64) {
    const bin = atob(b64 || '');
    const out = new Uint8Array(bin.length);
    for (let i = 0; i < bin.length; i++) out[i] = bin.charCodeAt(i);
    return out;
  }
  function bytesToHex(bytes) {
    return Array.from(bytes).map(b => b.toString(16).padStart(2, '0')).join('');
  }
  function hexToBytes(hex) {
    const clean = (hex || '').trim();
    const out = new Uint8Array(clean.length / 2);
    for (let i = 0; i < out.length; i++) out[i] = parseInt(clean.substr(i * 2, 2), 16);
    return out;
  }

  class CeruBuffer extends Uint8Array {
    toString(encoding = 'utf8') {
      const enc = (encoding || 'utf8').toLowerCase();
      if (enc === 'hex') return bytesToHex(this);
      if (enc === 'base64') return bytesToBase64(this);
      return new TextDecoder('utf-8').decode(this);
    }
    static from(data, encoding = 'utf8') {
      if (typeof data === 'string') {
        const enc = (encoding || 'utf8').toLowerCase();
        if (enc === 'hex') return new CeruBuffer(hexToBytes(data));
        if (enc === 'base64') return new CeruBuffer(base64ToBytes(data));
        return new CeruBuffer(new TextEncoder().encode(data));
      }
      if (data instanceof Uint8Array) return new CeruBuffer(data);
      if (data instanceof ArrayBuffer) return new CeruBuffer(new Uint8Array(data));
      if (Array.isArray(data)) return new CeruBuffer(data);
      return new CeruBuffer(new TextEncoder().encode(String(data != null ? data : '')));
    }
    static alloc(size, fill = 0) {
      const b = new CeruBuffer(size);
      if (fill) b.fill(fill);
      return b;
    }
    static concat(list) {
      let total = 0;
      for (const item of list) total += item.length;
      const out = new CeruBuffer(total);
      let offset = 0;
      for (const item of list) {
        out.set(item, offset);
        offset += item.length;
      }
      return out;
    }
    static isBuffer(obj) {
      return obj instanceof CeruBuffer || obj instanceof Uint8Array;
    }
  }
  window.Buffer = CeruBuffer;

  window.__ceruResolveHttp = function(reqId, resultJson, errorMsg) {
    const entry = httpPending.get(reqId);
    if (!entry) return;
    httpPending.delete(reqId);
    if (errorMsg) {
      entry.reject(new Error(errorMsg));
      return;
    }
    try {
      const raw = JSON.parse(resultJson);
      let parsedBody = raw.rawBody;
      const ct = (raw.headers && (raw.headers['content-type'] || '')) || '';
      if (!entry.rawMode && (ct.includes('application/json') || (typeof parsedBody === 'string' && (parsedBody.trim().startsWith('{') || parsedBody.trim().startsWith('['))))) {
        try { parsedBody = JSON.parse(parsedBody); } catch (_) {}
      }
      entry.resolve({
        status: raw.statusCode,
        statusCode: raw.statusCode,
        url: raw.finalUrl || entry.url,
        headers: raw.headers || {},
        body: parsedBody,
        raw: raw.rawBody
      });
    } catch (e) {
      entry.reject(e);
    }
  };

  function nativeRequest(url, options, callback) {
    if (typeof options === 'function') {
      callback = options;
      options = { method: 'GET' };
    }
    const opts = options || { method: 'GET' };
    const reqId = 'req_' + (++httpSeq) + '_' + Date.now();
    const promise = new Promise((resolve, reject) => {
      httpPending.set(reqId, { resolve, reject, rawMode: opts.raw === true, url: String(url) });
      try {
        CeruNative.httpRequest(reqId, String(url), JSON.stringify(opts));
      } catch (e) {
        httpPending.delete(reqId);
        reject(e);
      }
    });
    if (typeof callback === 'function') {
      promise.then(
        resp => callback(null, resp, resp.body),
        err => callback(err, null, null)
      );
      return function cancel() {};
    }
    return promise;
  }

  function buildUtils() {
    return {
      buffer: {
        from: (data, enc) => CeruBuffer.from(data, enc),
        bufToString: (buf, enc) => CeruBuffer.from(buf).toString(enc || 'utf8')
      },
      crypto: {
        md5: (str) => CeruNative.md5(typeof str === 'string' ? str : CeruBuffer.from(str).toString('utf8')),
        sha1: (str) => {
          const b64 = CeruNative.hashDigest('sha1', CeruBuffer.from(str).toString('base64'));
          return CeruBuffer.from(b64, 'base64').toString('hex');
        },
        sha256: (str) => {
          const b64 = CeruNative.hashDigest('sha256', CeruBuffer.from(str).toString('base64'));
          return CeruBuffer.from(b64, 'base64').toString('hex');
        },
        createHash: (alg) => {
          const chunks = [];
          const h = {
            update: (data, enc) => {
              chunks.push(typeof data === 'string' ? CeruBuffer.from(data, enc || 'utf8') : CeruBuffer.from(data));
              return h;
            },
            digest: (outEnc) => {
              const all = CeruBuffer.concat(chunks);
              const b64 = CeruNative.hashDigest(String(alg || 'md5'), all.toString('base64'));
              const buf = CeruBuffer.from(b64, 'base64');
              return outEnc ? buf.toString(outEnc) : buf;
            }
          };
          return h;
        },
        createHmac: (alg, key) => {
          const keyBuf = CeruBuffer.from(key);
          const chunks = [];
          const h = {
            update: (data, enc) => {
              chunks.push(typeof data === 'string' ? CeruBuffer.from(data, enc || 'utf8') : CeruBuffer.from(data));
              return h;
            },
            digest: (outEnc) => {
              const all = CeruBuffer.concat(chunks);
              const b64 = CeruNative.hmacDigest(String(alg || 'sha256'), keyBuf.toString('base64'), all.toString('base64'));
              const buf = CeruBuffer.from(b64, 'base64');
              return outEnc ? buf.toString(outEnc) : buf;
            }
          };
          return h;
        },
        createCipheriv: (alg, key, iv) => {
          const keyB64 = CeruBuffer.from(key).toString('base64');
          const ivB64 = iv ? CeruBuffer.from(iv).toString('base64') : '';
          const chunks = [];
          const c = {
            setAutoPadding: () => c,
            update: (data, inEnc, outEnc) => {
              chunks.push(typeof data === 'string' ? CeruBuffer.from(data, inEnc || 'utf8') : CeruBuffer.from(data));
              return outEnc ? '' : CeruBuffer.alloc(0);
            },
            final: (outEnc) => {
              const all = CeruBuffer.concat(chunks);
              const outB64 = CeruNative.aesEncrypt(all.toString('base64'), String(alg || 'aes-128-cbc'), keyB64, ivB64);
              const buf = CeruBuffer.from(outB64, 'base64');
              return outEnc ? buf.toString(outEnc) : buf;
            }
          };
          return c;
        },
        createDecipheriv: (alg, key, iv) => {
          const keyB64 = CeruBuffer.from(key).toString('base64');
          const ivB64 = iv ? CeruBuffer.from(iv).toString('base64') : '';
          const chunks = [];
          const c = {
            setAutoPadding: () => c,
            update: (data, inEnc, outEnc) => {
              chunks.push(typeof data === 'string' ? CeruBuffer.from(data, inEnc || 'utf8') : CeruBuffer.from(data));
              return outEnc ? '' : CeruBuffer.alloc(0);
            },
            final: (outEnc) => {
              const all = CeruBuffer.concat(chunks);
              const outB64 = CeruNative.aesDecrypt(all.toString('base64'), String(alg || 'aes-128-cbc'), keyB64, ivB64);
              const buf = CeruBuffer.from(outB64, 'base64');
              return outEnc ? buf.toString(outEnc) : buf;
            }
          };
          return c;
        },
        randomBytes: (size) => CeruBuffer.from(CeruNative.randomBytes(size), 'base64'),
        aesEncrypt: (data, mode, key, iv) => {
          const dataB64 = CeruBuffer.from(typeof data === 'object' && !CeruBuffer.isBuffer(data) ? JSON.stringify(data) : data).toString('base64');
          const keyB64 = CeruBuffer.from(key).toString('base64');
          const ivB64 = iv ? CeruBuffer.from(iv).toString('base64') : '';
          const outB64 = CeruNative.aesEncrypt(dataB64, String(mode || 'aes-128-cbc'), keyB64, ivB64);
          return CeruBuffer.from(outB64, 'base64');
        },
        aesDecrypt: (data, mode, key, iv) => {
          const dataB64 = CeruBuffer.from(data).toString('base64');
          const keyB64 = CeruBuffer.from(key).toString('base64');
          const ivB64 = iv ? CeruBuffer.from(iv).toString('base64') : '';
          const outB64 = CeruNative.aesDecrypt(dataB64, String(mode || 'aes-128-cbc'), keyB64, ivB64);
          return CeruBuffer.from(outB64, 'base64');
        },
        rsaEncrypt: (data, key) => {
          const str = typeof data === 'string' ? data : CeruBuffer.from(data).toString('utf8');
          return CeruNative.rsaEncrypt(str, String(key));
        }
      },
      zlib: {
        inflate: async (buf) => buf,
        deflate: async (buf) => buf
      }
    };
  }

  function buildConsole(pluginName) {
    const emit = (level) => (...args) => {
      const msg = args.map(a => {
        if (typeof a === 'string') return a;
        if (a instanceof Error) return a.message;
        try { return JSON.stringify(a); } catch (_) { return String(a); }
      }).join(' ');
      try { CeruNative.log(pluginName, level, msg); } catch (_) {}
    };
    return { log: emit('INFO'), info: emit('INFO'), warn: emit('WARN'), error: emit('ERROR'), debug: emit('DEBUG') };
  }

  function parseHeaderMeta(code) {
    const grab = (tag) => {
      const m = code.match(new RegExp('@' + tag + '\\s+([^\\r\\n]+)'));
      return m ? m[1].trim() : '';
    };
    return {
      name: grab('name') || '未命名插件',
      version: grab('version') || '1.0.0',
      author: grab('author') || 'Unknown',
      description: grab('description') || '',
      homepage: grab('homepage') || ''
    };
  }

  function getSourceName(sourceId) {
    const map = { kw: '酷我音乐', kg: '酷狗音乐', tx: 'QQ音乐', wy: '网易云音乐', mg: '咪咕音乐', qishui: '汽水音乐' };
    return map[sourceId] || (sourceId.toUpperCase() + '音乐');
  }

  function mapProviderIdToSourceId(providerId) {
    const s = String(providerId || '').toLowerCase().replace(/^ceru\./, '');
    if (s === 'netease' || s === 'wy') return 'wy';
    if (s === 'qq' || s === 'tx') return 'tx';
    if (s === 'kuwo' || s === 'kw') return 'kw';
    if (s === 'kugou' || s === 'kg') return 'kg';
    if (s === 'migu' || s === 'mg') return 'mg';
    return s || 'wy';
  }

  function isCeruV2Plugin(code) {
    return /exports\.manifest\s*=/.test(code) && /exports\.activate\s*=/.test(code);
  }

  function isLxPlugin(code) {
    const hasLx = /(globalThis\.lx|window\.lx|\blx\.on\s*\(|\blx\.send\s*\(|EVENT_NAMES)/.test(code);
    const hasCeruExports = /module\.exports\s*=/.test(code) && /musicUrl/.test(code) && !hasLx;
    return hasLx && !hasCeruExports && !isCeruV2Plugin(code);
  }

  function extractDefaultLxSources(code) {
    const m = code.match(/const\s+MUSIC_QUALITY\s*=\s*JSON\.parse\(\s*(['"`])([\s\S]*?)\1\s*\)/);
    if (m) {
      try {
        const parsed = JSON.parse(m[2]);
        const out = {};
        Object.keys(parsed).forEach(sid => {
          out[sid] = { name: getSourceName(sid), type: 'music', qualitys: parsed[sid] || ['128k', '320k'] };
        });
        return out;
      } catch (_) {}
    }
    return {
      kw: { name: '酷我音乐', type: 'music', qualitys: ['128k', '320k', 'flac', 'flac24bit'] },
      kg: { name: '酷狗音乐', type: 'music', qualitys: ['128k', '320k', 'flac', 'flac24bit'] },
      tx: { name: 'QQ音乐', type: 'music', qualitys: ['128k', '320k', 'flac', 'flac24bit'] },
      wy: { name: '网易云音乐', type: 'music', qualitys: ['128k', '320k', 'flac', 'flac24bit'] },
      mg: { name: '咪咕音乐', type: 'music', qualitys: ['128k', '320k', 'flac'] }
    };
  }

  function createOperation() {
    const controller = typeof AbortController !== 'undefined' ? new AbortController() : { signal: { aborted: false, throwIfAborted: () => {}, addEventListener: () => {} } };
    if (controller.signal && typeof controller.signal.throwIfAborted !== 'function') {
      controller.signal.throwIfAborted = () => { if (controller.signal.aborted) throw new Error('Aborted'); };
    }
    return { id: 'op_' + Date.now() + '_' + Math.random().toString(36).slice(2, 7), deadlineAt: Date.now() + 30000, signal: controller.signal };
  }

  function buildCeruV2Context(pluginId, manifest, pluginConsole, utils) {
    const providers = new Map();
    const disposers = [];
    const configObj = Object.assign({}, manifest.config || {});

    class HttpError extends Error {
      constructor(resp, origin) {
        super(origin + ' returned HTTP ' + resp.status);
        this.name = 'HttpError';
        this.response = resp;
        this.status = resp.status;
      }
    }

    async function doV2Request(req) {
      const urlStr = String(req.url || '');
      const method = (req.method || 'GET').toUpperCase();
      const headers = Object.assign({}, req.headers || {});
      const resp = await nativeRequest(urlStr, {
        method,
        headers,
        body: req.body,
        timeoutMs: req.timeoutMs || 15000,
        raw: req.raw === true
      });
      return {
        status: resp.status,
        statusCode: resp.status,
        headers: resp.headers || {},
        body: resp.body,
        raw: resp.raw,
        url: resp.url || urlStr
      };
    }

    function createHttpClient(defaults = {}) {
      async function request(path, opts = {}) {
        const u = new URL(path, defaults.baseURL || undefined);
        const query = Object.assign({}, defaults.query || {}, opts.query || {});
        for (const [k, v] of Object.entries(query)) {
          if (v === undefined || v === null) continue;
          u.searchParams.delete(k);
          for (const item of Array.isArray(v) ? v : [v]) {
            if (item !== undefined && item !== null) u.searchParams.append(k, String(item));
          }
        }
        const headers = Object.assign({}, defaults.headers || {}, opts.headers || {});
        let body = opts.body;
        if (opts.json !== undefined) {
          body = JSON.stringify(opts.json);
          if (!Object.keys(headers).some(k => k.toLowerCase() === 'content-type')) {
            headers['Content-Type'] = 'application/json';
          }
        } else if (opts.form) {
          const sp = new URLSearchParams();
          for (const [k, v] of Object.entries(opts.form)) {
            if (v !== undefined && v !== null) sp.append(k, String(v));
          }
          body = sp.toString();
          if (!Object.keys(headers).some(k => k.toLowerCase() === 'content-type')) {
            headers['Content-Type'] = 'application/x-www-form-urlencoded';
          }
        }
        const resp = await doV2Request({
          url: u.href,
          method: (opts.method || 'GET').toUpperCase(),
          headers,
          body,
          timeoutMs: opts.timeoutMs || defaults.timeoutMs || 15000,
          raw: opts.raw === true
        });
        const wrapped = { status: resp.status, headers: resp.headers, data: resp.body, body: resp.body };
        if (opts.throwHttpErrors !== false && (resp.status < 200 || resp.status >= 300)) {
          throw new HttpError(wrapped, u.origin);
        }
        return wrapped;
      }
      return {
        request,
        authorize: async () => {},
        get: async (p, o = {}) => (await request(p, Object.assign({}, o, { method: 'GET' }))).data,
        post: async (p, o = {}) => (await request(p, Object.assign({}, o, { method: 'POST' }))).data
      };
    }

    const ctx = {
      plugin: { id: manifest.id || pluginId, version: manifest.version || '1.0.0', manifest },
      host: { apiVersion: '2.0.0', mode: 'production', libraries: { lodash: 'host', icons: 'host', assets: 'host' } },
      config: {
        get: async () => Object.assign({}, configObj),
        set: async (next) => { Object.assign(configObj, next || {}); return Object.assign({}, configObj); }
      },
      storage: {
        get: async (k) => pluginStorage.has(pluginId + ':' + k) ? pluginStorage.get(pluginId + ':' + k) : null,
        set: async (k, v) => { pluginStorage.set(pluginId + ':' + k, v); },
        delete: async (k) => { pluginStorage.delete(pluginId + ':' + k); }
      },
      http: {
        request: doV2Request,
        create: createHttpClient
      },
      permissions: {
        query: async () => ({ status: 'granted' }),
        request: async () => ({ status: 'granted' }),
        getGranted: async () => (manifest.permissions || []).map(p => p.key),
        requestGroup: async () => ({ status: 'granted', grants: [] })
      },
      providers: {
        register: (id, impl) => {
          providers.set(id, impl);
          return () => providers.delete(id);
        }
      },
      actions: { register: () => () => {} },
      playlistImporters: { register: () => () => {} },
      lyricConverters: { register: () => () => {} },
      effects: { add: (fn) => { if (typeof fn === 'function') disposers.push(fn); } },
      playback: { failure: (err) => ({ ok: false, error: err }) },
      ui: {
        toast: async (msg) => { pluginConsole.info('[toast] ' + String(msg)); },
        notify: async (msg) => { pluginConsole.info('[notify] ' + String(msg)); }
      },
      log: pluginConsole,
      utils: { lodash: {}, crypto: utils.crypto, buffer: utils.buffer },
      modules: {
        require: (modName) => {
          if (modName === '@ceru/crypto' || modName === 'crypto' || modName === 'node:crypto') return utils.crypto;
          if (modName === '@ceru/encoding' || modName === 'buffer' || modName === 'node:buffer') return utils.buffer;
          return {};
        }
      },
      icons: { list: () => [], url: async () => '' },
      assets: { list: () => [], url: async () => '' }
    };

    return { ctx, providers, disposers };
  }

  function scoreTrackMatch(item, songName, singer) {
    const t = String(item.title || item.name || '').toLowerCase();
    const targetName = String(songName || '').toLowerCase().trim();
    const a = Array.isArray(item.artists)
      ? item.artists.map(x => typeof x === 'string' ? x : (x.name || '')).join(' ').toLowerCase()
      : String(item.artist || item.singer || '').toLowerCase();
    const targetArtist = String(singer || '').toLowerCase().split(/[、\/,&]/)[0].trim();
    let score = 0;
    if (t === targetName) score += 12;
    else if (targetName && t.includes(targetName)) score += 6;
    if (targetArtist && a.includes(targetArtist)) score += 6;
    return score;
  }

  window.__ceruLoadPlugin = async function(callId, argsJson) {
    try {
      const { pluginId, code } = JSON.parse(argsJson);
      const headerMeta = parseHeaderMeta(code);
      const utils = buildUtils();

      if (isCeruV2Plugin(code)) {
        const exportsObj = {};
        const moduleObj = { exports: exportsObj };
        const tempConsole = buildConsole(headerMeta.name);
        const fn = new Function(
          'exports', 'module', 'console', 'Buffer', 'require',
          'setTimeout', 'clearTimeout', 'setInterval', 'clearInterval',
          code
        );
        fn(
          exportsObj, moduleObj, tempConsole, CeruBuffer,
          (modName) => {
            if (modName === 'crypto' || modName === 'node:crypto' || modName === '@ceru/crypto') return utils.crypto;
            if (modName === 'buffer' || modName === 'node:buffer' || modName === '@ceru/encoding') return utils.buffer;
            return {};
          },
          setTimeout, clearTimeout, setInterval, clearInterval
        );
        const manifest = exportsObj.manifest || moduleObj.exports.manifest;
        const activate = exportsObj.activate || moduleObj.exports.activate;
        if (!manifest || typeof activate !== 'function') {
          throw new Error('Ceru v2 插件缺少 manifest 或 activate');
        }
        const pInfo = {
          name: manifest.name || headerMeta.name,
          version: manifest.version || headerMeta.version,
          author: manifest.author || headerMeta.author,
          description: manifest.description || headerMeta.description
        };
        const pluginConsole = buildConsole(pInfo.name);
        const { ctx, providers, disposers } = buildCeruV2Context(pluginId, manifest, pluginConsole, utils);
        await activate(ctx);

        const normalizedSources = {};
        const declaredProviders = (manifest.contributes && manifest.contributes.providers) || [];
        declaredProviders.forEach(p => {
          const sid = mapProviderIdToSourceId(p.id);
          normalizedSources[sid] = {
            name: p.name || getSourceName(sid),
            providerId: p.id,
            qualitys: p.qualities || ['128k', '320k', 'flac']
          };
        });
        if (Object.keys(normalizedSources).length === 0) {
          for (const pid of providers.keys()) {
            const sid = mapProviderIdToSourceId(pid);
            normalizedSources[sid] = { name: pInfo.name, providerId: pid, qualitys: ['128k', '320k', 'flac'] };
          }
        }

        const collectionRefs = new Map();
        const trackRefs = new Map();
        const pickUrl = (v) => {
          if (!v) return '';
          if (typeof v === 'string') return v;
          if (typeof v === 'object') return v.url || v.src || v.uri || v.picUrl || v.artworkUrl || '';
          return '';
        };
        const normalizeCeruTracks = (items, mappedSource) => {
          const fmtDur = (ms) => {
            const sec = Math.max(0, Math.floor((Number(ms) || 0) / 1000));
            if (!sec) return '00:00';
            const m = String(Math.floor(sec / 60)).padStart(2, '0');
            const s = String(sec % 60).padStart(2, '0');
            return m + ':' + s;
          };
          const list = [];
          for (const rawItem of items) {
            if (!rawItem) continue;
            const it = (rawItem.track && typeof rawItem.track === 'object') ? Object.assign({}, rawItem, rawItem.track) : rawItem;
            const ref = it.ref || rawItem.ref || {};
            const refData = (ref.data && typeof ref.data === 'object') ? ref.data : {};
            const meta = (it.metadata && typeof it.metadata === 'object')
              ? it.metadata
              : ((it.meta && typeof it.meta === 'object') ? it.meta : {});
            if (ref.kind && ref.kind !== 'track' && ref.kind !== 'song') continue;
            const id = String(ref.id || it.id || it.songmid || '');
            const title = String(it.title || it.name || refData.title || '').trim();
            if (!id || !title) continue;
            if (ref && ref.id) trackRefs.set(id, ref);
            let singer = '';
            const artistsArr = Array.isArray(it.artists)
              ? it.artists
              : (Array.isArray(meta.artists) ? meta.artists : null);
            if (artistsArr && artistsArr.length > 0) {
              singer = artistsArr.map(a => (typeof a === 'string' ? a : (a && (a.name || a.title)) || '')).filter(Boolean).join(' / ');
            } else if (typeof it.artist === 'string' && it.artist.trim()) {
              singer = it.artist.trim();
            } else if (typeof it.singer === 'string' && it.singer.trim()) {
              singer = it.singer.trim();
            } else if (typeof meta.artist === 'string' && meta.artist.trim()) {
              singer = meta.artist.trim();
            } else if (typeof meta.singer === 'string' && meta.singer.trim()) {
              singer = meta.singer.trim();
            } else if (typeof refData.artist === 'string' && refData.artist.trim()) {
              singer = refData.artist.trim();
            } else if (typeof it.subtitle === 'string' && it.subtitle.trim() && it.subtitle.trim() !== title) {
              singer = it.subtitle.split('·')[0].split(' - ')[0].trim();
            }
            let albumName = (it.album && (it.album.title || it.album.name))
              || (meta.album && (meta.album.title || meta.album.name))
              || (typeof it.album === 'string' ? it.album : '')
              || it.albumName || meta.albumName || meta.album || refData.album || '';
            if (!albumName && typeof it.subtitle === 'string' && it.subtitle.includes('·')) {
              albumName = it.subtitle.split('·').slice(1).join('·').trim();
            }
            const albumId = (it.album && it.album.ref && it.album.ref.id) || it.albumId || meta.albumId || '';
            const img = pickUrl(it.artworkUrl) || pickUrl(it.artwork) || pickUrl(it.coverUrl) || pickUrl(it.cover)
              || pickUrl(it.pic) || pickUrl(it.picUrl) || pickUrl(it.img)
              || pickUrl(meta.artworkUrl) || pickUrl(meta.artwork) || pickUrl(meta.cover) || pickUrl(meta.img)
              || pickUrl(refData.artworkUrl) || pickUrl(refData.cover)
              || (it.album && (pickUrl(it.album.artworkUrl) || pickUrl(it.album.artwork) || pickUrl(it.album.cover))) || '';
            const rawDur = it.durationMs || meta.durationMs || it.duration || meta.duration || refData.duration || it.durationSec || it.durationSeconds || 0;
            const durationMs = Number(rawDur) > 10000 ? Number(rawDur) : Number(rawDur) * 1000;
            list.push({
              songmid: id,
              source: mappedSource,
              name: title,
              singer: singer || '未知歌手',
              albumName: String(albumName || ''),
              albumId: String(albumId || ''),
              interval: it.interval || meta.interval || fmtDur(durationMs),
              img: String(img || '').replace(/^http:\/\//, 'https://'),
              hash: String(ref.hash || refData.hash || it.hash || meta.hash || '')
            });
          }
          return list;
        };

        const instance = {
          format: 'ceru_v2',
          pluginInfo: pInfo,
          sources: normalizedSources,
          providers,
          disposers,
          musicUrl: async (source, musicInfo, quality) => {
            const providerEntries = Array.from(providers.entries());
            if (providerEntries.length === 0) throw new Error('Ceru v2 插件未注册 provider');
            // Pick matching provider or first registered provider
            let entry = providerEntries.find(([pid]) => mapProviderIdToSourceId(pid) === String(source).toLowerCase());
            if (!entry) entry = providerEntries[0];
            const [providerId, provider] = entry;
            if (!provider || !provider.tracks || typeof provider.tracks.resolve !== 'function') {
              throw new Error('Provider 未实现 tracks.resolve');
            }

            const sameSource = mapProviderIdToSourceId(providerId) === String(musicInfo.source || source).toLowerCase();
            // 1. Fast path: use cached full ref (with ref.data) if available, otherwise build direct ref
            if (sameSource && (musicInfo.songmid || musicInfo.id)) {
              try {
                const trackIdStr = String(musicInfo.songmid || musicInfo.id);
                const cachedRef = trackRefs.get(trackIdStr);
                const directRef = cachedRef || {
                  kind: 'track',
                  providerId,
                  id: trackIdStr,
                  hash: musicInfo.hash || undefined,
                  title: musicInfo.name,
                  artist: musicInfo.singer
                };
                const res = await provider.tracks.resolve(directRef, quality, createOperation());
                if (res && res.ok !== false && typeof res.url === 'string' && res.url.startsWith('http')) {
                  return { url: res.url, headers: res.requestHeaders || res.headers || {} };
                }
              } catch (directErr) {
                pluginConsole.warn('直连 ID 取链失败，改用插件内搜索匹配: ' + (directErr && directErr.message));
              }
            }

            // 2. Reliable search-then-resolve path using the Ceru v2 provider's own track ref!
            if (typeof provider.tracks.search === 'function') {
              const query = ((musicInfo.name || '') + ' ' + (musicInfo.singer || '')).trim();
              if (query) {
                const searchRes = await provider.tracks.search(
                  { query, kinds: ['track'], filters: {}, limit: 10 },
                  createOperation()
                );
                const items = (searchRes && Array.isArray(searchRes.items)) ? searchRes.items : [];
                const tracks = items.filter(it => it && it.ref && (!it.ref.kind || it.ref.kind === 'track' || it.ref.kind === 'song'));
                if (tracks.length > 0) {
                  tracks.sort((a, b) => scoreTrackMatch(b, musicInfo.name, musicInfo.singer) - scoreTrackMatch(a, musicInfo.name, musicInfo.singer));
                  for (const cand of tracks.slice(0, 3)) {
                    try {
                      const res = await provider.tracks.resolve(cand.ref, quality, createOperation());
                      if (res && res.ok !== false && typeof res.url === 'string' && res.url.startsWith('http')) {
                        return { url: res.url, headers: res.requestHeaders || res.headers || {} };
                      }
                    } catch (_) {}
                  }
                }
              }
            }
            throw new Error('Ceru v2 插件未能解析到可用播放链接');
          },
          getLyric: async (source, musicInfo) => {
            const providerEntries = Array.from(providers.entries());
            // The provider of the song's source, as in musicUrl; else the first one registered
            let entry = providerEntries.find(([pid]) => mapProviderIdToSourceId(pid) === String(source).toLowerCase());
            if (!entry) entry = providerEntries[0];
            if (!entry) return null;
            const [providerId, provider] = entry;
            if (!provider || !provider.tracks || typeof provider.tracks.lyrics !== 'function') return null;
            try {
              const tid = String(musicInfo.songmid || musicInfo.id);
              const ref = trackRefs.get(tid) || { kind: 'track', providerId, id: tid, hash: musicInfo.hash };
              const lrc = await provider.tracks.lyrics(ref, createOperation());
              if (lrc && Array.isArray(lrc.lines) && lrc.lines.length > 0) {
                return lrc.lines.map(l => {
                  const ms = Number(l.startTimeMs) || 0;
                  const m = String(Math.floor(ms / 60000)).padStart(2, '0');
                  const s = String(Math.floor((ms % 60000) / 1000)).padStart(2, '0');
                  const rem = String(Math.floor((ms % 1000) / 10)).padStart(2, '0');
                  return '[' + m + ':' + s + '.' + rem + ']' + (l.text || '');
                }).join('\n');
              }
              return (lrc && (lrc.rawLrc || lrc.lyric || lrc.lrc)) || null;
            } catch (_) {
              return null;
            }
          },
          search: async (source, keyword, limit) => {
            const providerEntries = Array.from(providers.entries());
            if (providerEntries.length === 0) return [];
            let entry = providerEntries.find(([pid]) => mapProviderIdToSourceId(pid) === String(source).toLowerCase());
            if (!entry) entry = providerEntries[0];
            const [providerId, provider] = entry;
            if (!provider || !provider.tracks || typeof provider.tracks.search !== 'function') return [];
            const res = await provider.tracks.search(
              { query: String(keyword || ''), kinds: ['track'], filters: {}, limit: Number(limit) || 25 },
              createOperation()
            );
            const items = (res && Array.isArray(res.items)) ? res.items : [];
            const mappedSource = mapProviderIdToSourceId(providerId) || String(source);
            return normalizeCeruTracks(items, mappedSource);
          },
          getCharts: async (source) => {
            const providerEntries = Array.from(providers.entries());
            if (providerEntries.length === 0) return [];
            let entry = providerEntries.find(([pid]) => mapProviderIdToSourceId(pid) === String(source).toLowerCase());
            if (!entry) entry = providerEntries[0];
            const [providerId, provider] = entry;
            if (!provider || !provider.charts || typeof provider.charts.list !== 'function') return [];
            const res = await provider.charts.list(createOperation());
            const rawItems = Array.isArray(res) ? res : (res && Array.isArray(res.items) ? res.items : (res && Array.isArray(res.charts) ? res.charts : []));
            const mappedSource = mapProviderIdToSourceId(providerId) || String(source);
            return rawItems.slice(0, 18).map(it => {
              const ref = (it && it.ref) || {};
              const refData = (ref.data && typeof ref.data === 'object') ? ref.data : {};
              const chartObj = (it && it.chart && typeof it.chart === 'object') ? it.chart : {};
              const id = String(ref.id || (it && it.id) || '');
              const name = String((it && (it.title || it.name)) || refData.title || '').trim();
              if (id && ref && ref.id) collectionRefs.set('c:' + id, ref);
              const img = pickUrl(it && it.artworkUrl)
                || pickUrl(it && it.artwork)
                || pickUrl(chartObj.artworkUrl)
                || pickUrl(chartObj.artwork)
                || pickUrl(chartObj.coverUrl)
                || pickUrl(it && it.coverUrl)
                || pickUrl(it && it.cover)
                || pickUrl(it && it.img)
                || pickUrl(refData.cover)
                || pickUrl(refData.artworkUrl)
                || '';
              return {
                id,
                name,
                img: String(img || '').replace(/^http:\/\//, 'https://'),
                author: String((it && (it.updateFrequency || it.subtitle || it.author)) || '官方榜单'),
                playCount: String((it && it.playCount) || chartObj.playCount || ''),
                trackCount: Number((it && it.trackCount) || chartObj.trackCount || 0),
                description: String((it && it.description) || chartObj.description || ''),
                source: mappedSource
              };
            }).filter(x => x.id && x.name);
          },
          getPlaylists: async (source, tag) => {
            const providerEntries = Array.from(providers.entries());
            if (providerEntries.length === 0) return [];
            let entry = providerEntries.find(([pid]) => mapProviderIdToSourceId(pid) === String(source).toLowerCase());
            if (!entry) entry = providerEntries[0];
            const [providerId, provider] = entry;
            if (!provider || !provider.playlists || typeof provider.playlists.list !== 'function') return [];
            let catArg = undefined;
            if (typeof provider.playlists.categories === 'function') {
              try {
                const catsRes = await provider.playlists.categories(createOperation());
                const flatCats = [];
                if (Array.isArray(catsRes)) flatCats.push(...catsRes);
                else if (catsRes) {
                  if (Array.isArray(catsRes.items)) flatCats.push(...catsRes.items);
                  if (Array.isArray(catsRes.categories)) flatCats.push(...catsRes.categories);
                  if (Array.isArray(catsRes.groups)) {
                    for (const g of catsRes.groups) {
                      if (g && Array.isArray(g.items)) flatCats.push(...g.items);
                      if (g && Array.isArray(g.categories)) flatCats.push(...g.categories);
                    }
                  }
                }
                const catLabel = (c) => String((c && (c.title || c.name)) || (c && c.ref && c.ref.data && c.ref.data.name) || '');
                let hit = null;
                if (!tag || tag === '全部') {
                  hit = flatCats.find(c => {
                    const l = catLabel(c);
                    return l === '全部' || l === '推荐歌单' || l === '推荐' || l === '每日推荐' || l === '热门' || l === '最热';
                  }) || flatCats[0];
                } else {
                  hit = flatCats.find(c => {
                    const l = catLabel(c);
                    return l && (l.includes(tag) || tag.includes(l));
                  }) || flatCats[0];
                }
                if (hit) catArg = hit.ref || hit;
              } catch (_) {}
            }
            let res = null;
            // Exact Ceru v2 signature: playlists.list(categoryRef, cursor /* undefined for page 1 */, op)
            try {
              res = await provider.playlists.list(catArg, undefined, createOperation());
            } catch (_) {}
            const extractPlItems = (r) => Array.isArray(r) ? r : (r && Array.isArray(r.items) ? r.items : (r && Array.isArray(r.playlists) ? r.playlists : []));
            if (extractPlItems(res).length === 0) {
              try {
                res = await provider.playlists.list(catArg, { limit: 24 }, createOperation());
              } catch (_) {}
            }
            if (extractPlItems(res).length === 0) {
              try {
                res = await provider.playlists.list({ category: catArg, limit: 24 }, createOperation());
              } catch (_) {}
            }
            const rawItems = extractPlItems(res);
            const mappedSource = mapProviderIdToSourceId(providerId) || String(source);
            return rawItems.slice(0, 24).map(it => {
              const ref = (it && it.ref) || {};
              const refData = (ref.data && typeof ref.data === 'object') ? ref.data : {};
              const plObj = (it && it.playlist && typeof it.playlist === 'object') ? it.playlist : {};
              const id = String(ref.id || (it && it.id) || '');
              const name = String((it && (it.title || it.name)) || refData.title || '').trim();
              if (id && ref && ref.id) collectionRefs.set('p:' + id, ref);
              const img = pickUrl(it && it.artworkUrl)
                || pickUrl(it && it.artwork)
                || pickUrl(plObj.artworkUrl)
                || pickUrl(plObj.artwork)
                || pickUrl(plObj.coverUrl)
                || pickUrl(it && it.coverUrl)
                || pickUrl(it && it.cover)
                || pickUrl(it && it.img)
                || pickUrl(refData.cover)
                || '';
              const author = (it && it.creator && (it.creator.name || it.creator.nickname))
                || (plObj.creator && (plObj.creator.name || plObj.creator.nickname))
                || (it && (it.author || it.subtitle))
                || plObj.author
                || '';
              return {
                id,
                name,
                img: String(img || '').replace(/^http:\/\//, 'https://'),
                author: String(author || ''),
                playCount: String((it && it.playCount) || plObj.playCount || ''),
                trackCount: Number((it && it.trackCount) || plObj.trackCount || 0),
                description: String((it && it.description) || plObj.description || ''),
                source: mappedSource
              };
            }).filter(x => x.id && x.name);
          },
          getCollectionTracks: async (source, collectionId, isChart) => {
            const providerEntries = Array.from(providers.entries());
            if (providerEntries.length === 0) return [];
            let entry = providerEntries.find(([pid]) => mapProviderIdToSourceId(pid) === String(source).toLowerCase());
            if (!entry) entry = providerEntries[0];
            const [providerId, provider] = entry;
            const mappedSource = mapProviderIdToSourceId(providerId) || String(source);
            const extractTrackItems = (r) => Array.isArray(r) ? r : (r && Array.isArray(r.items) ? r.items : (r && Array.isArray(r.tracks) ? r.tracks : []));
            let res = null;
            if (isChart && provider && provider.charts && typeof provider.charts.getTracks === 'function') {
              const ref = collectionRefs.get('c:' + String(collectionId)) || { kind: 'chart', providerId, id: String(collectionId) };
              try {
                res = await provider.charts.getTracks(ref, undefined, createOperation());
              } catch (_) {}
              if (extractTrackItems(res).length === 0) {
                try {
                  res = await provider.charts.getTracks(ref, { limit: 80 }, createOperation());
                } catch (_) {}
              }
            } else if (provider && provider.playlists && typeof provider.playlists.get === 'function') {
              const ref = collectionRefs.get('p:' + String(collectionId)) || { kind: 'playlist', providerId, id: String(collectionId) };
              try {
                res = await provider.playlists.get(ref, undefined, createOperation());
              } catch (_) {}
              if (extractTrackItems(res).length === 0) {
                try {
                  res = await provider.playlists.get(ref, { limit: 80 }, createOperation());
                } catch (_) {}
              }
            }
            const items = extractTrackItems(res);
            return normalizeCeruTracks(items, mappedSource);
          }
        };

        plugins.set(pluginId, instance);
        pluginConsole.info('Ceru v2 插件加载成功，支持音源: ' + Object.keys(normalizedSources).join(', '));
        CeruNative.resolveCall(callId, JSON.stringify({
          format: 'ceru_v2',
          pluginInfo: pInfo,
          sources: normalizedSources
        }));
        return;
      }

      const pluginConsole = buildConsole(headerMeta.name);
      const ixbefenApi = {
        env: 'android-tv',
        version: '1.0.4',
        utils,
        request: nativeRequest,
        NoticeCenter: (type, data) => {
          try { CeruNative.notice(headerMeta.name, String(type), JSON.stringify(data != null ? data : {})); } catch (_) {}
        },
        stopRequests: (reason) => { pluginConsole.warn('stopRequests: ' + reason); }
      };

      if (isLxPlugin(code)) {
        let sources = extractDefaultLxSources(code);
        let requestHandler = null;
        let initedResolved = false;
        let resolveInit;
        const initPromise = new Promise(r => { resolveInit = r; });

        const mockLx = {
          EVENT_NAMES: { request: 'request', inited: 'inited', updateAlert: 'updateAlert' },
          on: (event, handler) => { if (event === 'request') requestHandler = handler; },
          send: (event, data) => {
            if (event === 'inited' && data && data.sources) {
              const nextSources = {};
              Object.keys(data.sources).forEach(sid => {
                const sInfo = data.sources[sid] || {};
                nextSources[sid] = {
                  name: getSourceName(sid),
                  type: sInfo.type || 'music',
                  qualitys: sInfo.qualitys || sInfo.qualities || (sources[sid] && sources[sid].qualitys) || ['128k', '320k', 'flac']
                };
              });
              if (Object.keys(nextSources).length > 0) sources = nextSources;
              initedResolved = true;
              resolveInit();
            } else if (event === 'updateAlert' && data) {
              ixbefenApi.NoticeCenter('update', data);
            }
          },
          request: nativeRequest,
          utils,
          version: '2.0.0',
          apiVersion: '2.0.0',
          env: 'mobile',
          currentScriptInfo: {
            rawScript: code,
            name: headerMeta.name,
            version: headerMeta.version,
            author: headerMeta.author,
            description: headerMeta.description,
            homepage: headerMeta.homepage
          }
        };

        const sandboxGlobal = {
          lx: mockLx,
          ixbefen: ixbefenApi,
          console: pluginConsole,
          Buffer: CeruBuffer,
          setTimeout, clearTimeout, setInterval, clearInterval,
          JSON, Math, Date, URL, URLSearchParams, TextEncoder, TextDecoder, Promise,
          Uint8Array, ArrayBuffer, btoa, atob, encodeURIComponent, decodeURIComponent
        };
        sandboxGlobal.globalThis = sandboxGlobal;
        sandboxGlobal.window = sandboxGlobal;

        const fn = new Function(
          'globalThis', 'window', 'lx', 'ixbefen', 'console', 'Buffer',
          'setTimeout', 'clearTimeout', 'setInterval', 'clearInterval',
          'require', 'module', 'exports', 'process',
          code
        );
        fn(
          sandboxGlobal, sandboxGlobal, mockLx, ixbefenApi, pluginConsole, CeruBuffer,
          setTimeout, clearTimeout, setInterval, clearInterval,
          () => ({}), { exports: {} }, {}, { env: { NODE_ENV: 'production' } }
        );

        if (!initedResolved) {
          await Promise.race([initPromise, new Promise(r => setTimeout(r, 1500))]);
        }

        const instance = {
          format: 'lx',
          pluginInfo: headerMeta,
          sources,
          musicUrl: async (source, musicInfo, quality) => {
            if (!requestHandler) throw new Error('LX插件未注册 request 处理器');
            return await requestHandler({ source, action: 'musicUrl', info: { musicInfo, type: quality } });
          },
          getLyric: async (source, musicInfo) => {
            if (!requestHandler) return null;
            return await requestHandler({ source, action: 'lyric', info: { musicInfo } });
          }
        };
        plugins.set(pluginId, instance);
        pluginConsole.info('LX插件加载成功，支持音源: ' + Object.keys(sources).join(', '));
        CeruNative.resolveCall(callId, JSON.stringify({ format: 'lx', pluginInfo: instance.pluginInfo, sources: instance.sources }));
      } else {
        const moduleObj = { exports: {} };
        const fn = new Function(
          'ixbefen', 'console', 'Buffer', 'module', 'exports',
          'setTimeout', 'clearTimeout', 'setInterval', 'clearInterval',
          'require', 'process',
          code
        );
        fn(
          ixbefenApi, pluginConsole, CeruBuffer, moduleObj, moduleObj.exports,
          setTimeout, clearTimeout, setInterval, clearInterval,
          () => ({}), { env: { NODE_ENV: 'production' } }
        );
        const exp = moduleObj.exports || {};
        const pInfo = Object.assign({}, headerMeta, exp.pluginInfo || {});
        const rawSources = exp.sources || {};
        const normalizedSources = {};
        if (Array.isArray(rawSources)) {
          rawSources.forEach(s => {
            const id = s.id || s.source || s.name;
            if (id) normalizedSources[id] = { name: s.name || getSourceName(id), qualitys: s.qualities || s.qualitys || ['128k', '320k', 'flac'] };
          });
        } else {
          Object.keys(rawSources).forEach(sid => {
            const s = rawSources[sid] || {};
            normalizedSources[sid] = { name: s.name || getSourceName(sid), qualitys: s.qualitys || s.qualities || ['128k', '320k', 'flac'] };
          });
        }
        const instance = { format: 'cr', pluginInfo: pInfo, sources: normalizedSources, musicUrl: exp.musicUrl, getLyric: exp.getLyric };
        plugins.set(pluginId, instance);
        pluginConsole.info('CR 插件加载成功，支持音源: ' + Object.keys(normalizedSources).join(', '));
        CeruNative.resolveCall(callId, JSON.stringify({ format: 'cr', pluginInfo: pInfo, sources: normalizedSources }));
      }
    } catch (e) {
      CeruNative.rejectCall(callId, (e && e.message) ? e.message : String(e));
    }
  };

  window.__ceruInvokeMusicUrl = async function(callId, argsJson) {
    try {
      const { pluginId, source, musicInfo, quality } = JSON.parse(argsJson);
      const inst = plugins.get(pluginId);
      if (!inst || typeof inst.musicUrl !== 'function') {
        throw new Error('插件未加载或未提供 musicUrl 方法');
      }
      const res = await inst.musicUrl(source, musicInfo, quality);
      CeruNative.resolveCall(callId, JSON.stringify(res != null ? res : ''));
    } catch (e) {
      CeruNative.rejectCall(callId, (e && e.message) ? e.message : String(e));
    }
  };

  window.__ceruInvokeLyric = async function(callId, argsJson) {
    try {
      const { pluginId, source, musicInfo } = JSON.parse(argsJson);
      const inst = plugins.get(pluginId);
      if (!inst || typeof inst.getLyric !== 'function') {
        CeruNative.resolveCall(callId, 'null');
        return;
      }
      const res = await inst.getLyric(source, musicInfo);
      CeruNative.resolveCall(callId, JSON.stringify(res != null ? res : null));
    } catch (e) {
      CeruNative.rejectCall(callId, (e && e.message) ? e.message : String(e));
    }
  };

  window.__ceruInvokeSearch = async function(callId, argsJson) {
    try {
      const { pluginId, source, keyword, limit } = JSON.parse(argsJson);
      const inst = plugins.get(pluginId);
      if (!inst || typeof inst.search !== 'function') {
        CeruNative.resolveCall(callId, '[]');
        return;
      }
      const res = await inst.search(source, keyword, limit);
      CeruNative.resolveCall(callId, JSON.stringify(Array.isArray(res) ? res : []));
    } catch (e) {
      CeruNative.resolveCall(callId, '[]');
    }
  };

  window.__ceruInvokeCharts = async function(callId, argsJson) {
    try {
      const { pluginId, source } = JSON.parse(argsJson);
      const inst = plugins.get(pluginId);
      if (!inst || typeof inst.getCharts !== 'function') {
        CeruNative.resolveCall(callId, '[]');
        return;
      }
      const res = await inst.getCharts(source);
      CeruNative.resolveCall(callId, JSON.stringify(Array.isArray(res) ? res : []));
    } catch (e) {
      CeruNative.resolveCall(callId, '[]');
    }
  };

  window.__ceruInvokePlaylists = async function(callId, argsJson) {
    try {
      const { pluginId, source, tag } = JSON.parse(argsJson);
      const inst = plugins.get(pluginId);
      if (!inst || typeof inst.getPlaylists !== 'function') {
        CeruNative.resolveCall(callId, '[]');
        return;
      }
      const res = await inst.getPlaylists(source, tag);
      CeruNative.resolveCall(callId, JSON.stringify(Array.isArray(res) ? res : []));
    } catch (e) {
      CeruNative.resolveCall(callId, '[]');
    }
  };

  window.__ceruInvokeCollectionTracks = async function(callId, argsJson) {
    try {
      const { pluginId, source, id, isChart } = JSON.parse(argsJson);
      const inst = plugins.get(pluginId);
      if (!inst || typeof inst.getCollectionTracks !== 'function') {
        CeruNative.resolveCall(callId, '[]');
        return;
      }
      const res = await inst.getCollectionTracks(source, id, isChart);
      CeruNative.resolveCall(callId, JSON.stringify(Array.isArray(res) ? res : []));
    } catch (e) {
      CeruNative.resolveCall(callId, '[]');
    }
  };

  window.__ceruUnloadPlugin = function(pluginId) {
    const inst = plugins.get(pluginId);
    if (inst && Array.isArray(inst.disposers)) {
      inst.disposers.forEach(d => { try { d(); } catch (_) {} });
    }
    plugins.delete(pluginId);
  };

  // Signal Kotlin immediately that the sandbox script parsed and initialized cleanly!
  try { CeruNative.onSandboxReady(); } catch (_) {}
})();
</script>
</body>
</html>"""
    }
}
