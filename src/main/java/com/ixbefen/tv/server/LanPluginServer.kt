/*
 * Runs a small HTTP/1.1 server on the local network that serves a built-in web console page and a
 * JSON API for managing plugins and sending playback commands. start binds the first free port in
 * a range on an IO coroutine, publishes the reachable URL through serverUrl, and accepts clients
 * in a loop, giving each socket its own child coroutine. Each client goes through handleClient,
 * which reads the request line, headers and body, checks the Origin header, and dispatches on
 * method and path. Plugin requests are passed to PluginManager, and playback requests are emitted
 * on remoteCommands for a collector elsewhere. stop cancels the loop and closes the socket so that
 * start can be called again.
 */
package com.ixbefen.tv.server

import com.ixbefen.tv.plugin.PluginManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 电视端内嵌的 LAN HTTP Server，默认从 18960 端口起尝试绑定。
 * 提供手机端 Web 控制台，支持上传 JS 插件、管理已安装插件以及遥控电视播放。
 */
class LanPluginServer(
    private val pluginManager: PluginManager,
    private val getPlaybackSnapshot: () -> RemotePlaybackSnapshot
) {
    /**
     * One Gson instance serializes every JSON reply through sendJson, including maps, lists and
     * the playback snapshot object.
     */
    private val gson = Gson()
    /**
     * SupervisorJob keeps one failed child, such as a single client handler, from cancelling the
     * accept loop or its siblings. Dispatchers.IO suits the blocking accept and stream reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set only after a bind succeeds. refreshAddress reads it, and stop closes it and clears it.
     */
    private var serverSocket: ServerSocket? = null
    private var serverJob: Job? = null

    private val _serverUrl = MutableStateFlow("")
    val serverUrl: StateFlow<String> = _serverUrl.asStateFlow()

    /**
     * Becomes true only after a successful bind inside the coroutine. It goes back to false when
     * the accept loop exits or stop is called.
     */
    private val _isRunning = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

    /**
     * With no subscribers, tryEmit succeeds and the command is discarded. With slow subscribers,
     * up to 16 commands wait in the buffer. After that tryEmit returns false, and the handlers
     * here ignore that result.
     */
    private val _remoteCommands = MutableSharedFlow<RemoteCommand>(extraBufferCapacity = 16)
    val remoteCommands: SharedFlow<RemoteCommand> = _remoteCommands.asSharedFlow()

    /**
     * Returns at once if already running, otherwise launches the bind-and-accept coroutine and
     * returns without waiting for the bind. With the default 18960, ports 18960 through 18970 are
     * tried (11 ports).
     */
    fun start(preferredPort: Int = 18960) {
        if (_isRunning.value) return
        serverJob = scope.launch {
            var ss: ServerSocket? = null
            // 依次尝试 preferredPort 到 preferredPort + 10
            for (port in preferredPort..preferredPort + 10) {
                try {
                    // reuseAddress has to be set before bind to take effect. A socket that fails
                    // to bind is closed before its error is rethrown, so the failed attempt keeps
                    // no open socket.
                    ss = ServerSocket().apply {
                        reuseAddress = true
                        try {
                            bind(InetSocketAddress(port))
                        } catch (e: Throwable) {
                            close()
                            throw e
                        }
                    }
                    // Keeps the first port that binds. A failed port falls through to the empty
                    // catch and the next port is tried.
                    break
                } catch (e: Throwable) {
                }
            }
            // If all 11 ports fail, the coroutine ends without changing isRunning or serverUrl.
            if (ss == null) return@launch
            serverSocket = ss
            _isRunning.value = true
            val localIp = detectLanIpAddress()
            // Uses the port actually bound, so a fallback such as 18962 shows up in the URL.
            _serverUrl.value = "http://$localIp:${ss.localPort}"

            // accept blocks and does not respond to coroutine cancellation by itself. stop closes
            // the socket, which makes accept throw and the isClosed check end the loop.
            while (isActive && !ss.isClosed) {
                try {
                    val client = ss.accept()
                    // Each client runs as a child of serverJob, so cancelling serverJob also
                    // cancels handlers that are still running.
                    launch {
                        // A client that times out or drops mid-request only ends its own connection.
                        try {
                            handleClient(client)
                        } catch (_: Throwable) {
                        }
                    }
                } catch (e: Throwable) {
                    // An accept error on a closed socket ends the loop. Any other accept error is
                    // ignored and the next accept is tried.
                    if (ss.isClosed) break
                }
            }
            // Reached after the socket closes or the job is cancelled, so observers see the server
            // as stopped.
            _isRunning.value = false
        }
    }

    /**
     * 刷新并更新当前可访问的局域网 IP 地址。
     */
    fun refreshAddress() {
        // Does nothing before a successful bind or after stop, since serverSocket is null then.
        val ss = serverSocket ?: return
        val port = ss.localPort
        // Detects the LAN address again and keeps the same port, so only the host part of the URL
        // can change.
        val localIp = detectLanIpAddress()
        _serverUrl.value = "http://$localIp:$port"
    }

    /**
     * Cancels first, then closes the socket to unblock a pending accept. Clearing the field makes
     * refreshAddress a no-op, and isRunning drops at once without waiting for the loop to exit.
     */
    fun stop() {
        serverJob?.cancel()
        try {
            serverSocket?.close()
        } catch (e: Throwable) {}
        serverSocket = null
        _isRunning.value = false
    }

    /**
     * Handles one request per connection. socket.use closes the socket after the single response,
     * which matches the Connection: close header that sendResponse writes.
     */
    private suspend fun handleClient(socket: Socket) {
        socket.use { client ->
            client.soTimeout = 15_000
            val input = BufferedInputStream(client.inputStream)
            val output = client.outputStream

            val firstLine = readAsciiLine(input) ?: return@use
            // For example, "POST /api/plugin/url?x=1 HTTP/1.1" gives method "POST" and path
            // "/api/plugin/url". The query string is dropped, and a line with fewer than two
            // fields closes the connection without a reply.
            val parts = firstLine.split(" ")
            if (parts.size < 2) return@use
            val method = parts[0].uppercase()
            val path = parts[1].substringBefore("?")

            // Header names are trimmed and lowercased, so lookups below use keys like
            // "content-length". A repeated header keeps its last value, and a line with no colon,
            // or with the colon first, is skipped.
            val headers = mutableMapOf<String, String>()
            while (true) {
                val line = readAsciiLine(input) ?: break
                // A blank line or end of stream ends the header block.
                if (line.isEmpty()) break
                val colon = line.indexOf(':')
                if (colon > 0) {
                    headers[line.substring(0, colon).trim().lowercase()] =
                        line.substring(colon + 1).trim()
                }
            }
            // Only the console page served here may call the API; a page of another origin is refused.
            val origin = headers["origin"]
            if (origin != null && origin != "http://${headers["host"]}") {
                sendJson(output, 403, mapOf("ok" to false, "error" to "Forbidden"))
                return@use
            }
            // OPTIONS gets an empty 204 before any body is read. It still goes through the Origin
            // check above.
            if (method == "OPTIONS") {
                sendResponse(output, 204, "text/plain", ByteArray(0))
                return@use
            }

            // A missing or non-numeric length gives 0, and the value is clamped to 0..5,242,880.
            // For example, "-5" becomes 0 and "10000000" becomes 5242880.
            val contentLength = headers["content-length"]
                ?.toIntOrNull()
                ?.coerceIn(0, 5 * 1024 * 1024)
                ?: 0
            // If the stream ends early, readExactBytes returns fewer bytes than Content-Length,
            // and the partial body is still decoded and handled.
            val body = if (contentLength > 0) readExactBytes(input, contentLength) else ByteArray(0)
            val bodyString = String(body, StandardCharsets.UTF_8)

            try {
                // Routes on the exact method and path. A known path with the wrong method, such as
                // GET /api/plugin/url, falls to the 404 branch.
                when {
                    // The HTML bytes are UTF-8, because Kotlin's toByteArray defaults to UTF-8,
                    // which matches the declared charset.
                    method == "GET" && (path == "/" || path == "/index.html") -> {
                        sendResponse(output, 200, "text/html; charset=utf-8", WEB_CONSOLE_HTML.toByteArray())
                    }
                    method == "GET" && path == "/api/plugins" -> {
                        // Reads the current value of the plugins state. Each source is reduced to
                        // its sourceId string, which the page joins for display.
                        val plugins = pluginManager.plugins.value.map { p ->
                            mapOf(
                                "id" to p.id,
                                "name" to p.name,
                                "version" to p.version,
                                "author" to p.author,
                                "description" to p.description,
                                "format" to p.format,
                                "isActive" to p.isActive,
                                "enabled" to p.enabled,
                                "sources" to p.sources.map { it.sourceId }
                            )
                        }
                        sendJson(output, 200, mapOf("ok" to true, "plugins" to plugins))
                    }
                    method == "POST" && path == "/api/plugin/url" -> {
                        // parseJson turns bad JSON into an empty object, so a missing "url"
                        // becomes "" and is still passed to importFromUrl.
                        val json = parseJson(bodyString)
                        val url = json.get("url")?.asString?.trim() ?: ""
                        val result = pluginManager.importFromUrl(url)
                        // A failed Result becomes a 400 carrying the exception message, or a
                        // default text when the message is null.
                        result.fold(
                            onSuccess = { p ->
                                sendJson(output, 200, mapOf("ok" to true, "message" to "已导入插件: ${p.name}", "id" to p.id))
                            },
                            onFailure = { e ->
                                sendJson(output, 400, mapOf("ok" to false, "error" to (e.message ?: "导入失败")))
                            }
                        )
                    }
                    method == "POST" && path == "/api/plugin/code" -> {
                        val json = parseJson(bodyString)
                        val code = json.get("code")?.asString ?: ""
                        val name = json.get("name")?.asString
                        // name is null when the field is absent, and is passed on as fallbackName.
                        val result = pluginManager.importFromCode(code, fallbackName = name)
                        result.fold(
                            onSuccess = { p ->
                                sendJson(output, 200, mapOf("ok" to true, "message" to "已导入插件: ${p.name}", "id" to p.id))
                            },
                            onFailure = { e ->
                                sendJson(output, 400, mapOf("ok" to false, "error" to (e.message ?: "解析失败")))
                            }
                        )
                    }
                    method == "POST" && path == "/api/plugin/activate" -> {
                        val json = parseJson(bodyString)
                        val id = json.get("id")?.asString ?: ""
                        // Replies 200 whatever the id is, including an empty id from a missing
                        // field.
                        pluginManager.setActivePlugin(id)
                        sendJson(output, 200, mapOf("ok" to true))
                    }
                    method == "POST" && path == "/api/plugin/delete" -> {
                        val json = parseJson(bodyString)
                        val id = json.get("id")?.asString ?: ""
                        pluginManager.deletePlugin(id)
                        sendJson(output, 200, mapOf("ok" to true))
                    }
                    method == "POST" && path == "/api/plugin/test" -> {
                        val json = parseJson(bodyString)
                        val id = json.get("id")?.asString ?: ""
                        // Looks up the id in the current plugin list. No match gives 404 before
                        // testPlugin is called.
                        val p = pluginManager.plugins.value.firstOrNull { it.id == id }
                        if (p == null) {
                            sendJson(output, 404, mapOf("ok" to false, "error" to "插件不存在"))
                        } else {
                            pluginManager.testPlugin(p).fold(
                                onSuccess = { msg -> sendJson(output, 200, mapOf("ok" to true, "message" to msg)) },
                                onFailure = { e -> sendJson(output, 400, mapOf("ok" to false, "error" to (e.message ?: "测试失败"))) }
                            )
                        }
                    }
                    method == "GET" && path == "/api/remote/status" -> {
                        // Gson serializes the snapshot's fields into "playback", and the page
                        // reads title, artist, quality and isPlaying from it.
                        val snapshot = getPlaybackSnapshot()
                        sendJson(output, 200, mapOf("ok" to true, "playback" to snapshot))
                    }
                    method == "POST" && path == "/api/remote/search" -> {
                        val json = parseJson(bodyString)
                        val keyword = json.get("keyword")?.asString?.trim() ?: ""
                        // The keyword is trimmed first, so whitespace alone counts as empty and
                        // gets a 400 with nothing emitted.
                        if (keyword.isNotEmpty()) {
                            _remoteCommands.tryEmit(RemoteCommand.Search(keyword))
                            sendJson(output, 200, mapOf("ok" to true, "message" to "已推送搜索: $keyword"))
                        } else {
                            sendJson(output, 400, mapOf("ok" to false, "error" to "请输入关键词"))
                        }
                    }
                    method == "POST" && path == "/api/remote/control" -> {
                        val json = parseJson(bodyString)
                        val action = json.get("action")?.asString ?: ""
                        // An unrecognized or missing action emits nothing but still gets the 200
                        // reply below.
                        when (action) {
                            "toggle" -> _remoteCommands.tryEmit(RemoteCommand.TogglePlayPause)
                            "next" -> _remoteCommands.tryEmit(RemoteCommand.Next)
                            "prev" -> _remoteCommands.tryEmit(RemoteCommand.Previous)
                            "play" -> _remoteCommands.tryEmit(RemoteCommand.Play)
                            "pause" -> _remoteCommands.tryEmit(RemoteCommand.Pause)
                            // {action: "volume", value: 0..100}
                            "volume" -> runCatching { json.get("value").asInt }.getOrNull()
                                ?.let { _remoteCommands.tryEmit(RemoteCommand.SetVolume(it)) }
                            "volume_up" -> _remoteCommands.tryEmit(RemoteCommand.AdjustVolume("up"))
                            "volume_down" -> _remoteCommands.tryEmit(RemoteCommand.AdjustVolume("down"))
                        }
                        sendJson(output, 200, mapOf("ok" to true))
                    }
                    else -> {
                        sendJson(output, 404, mapOf("ok" to false, "error" to "Not Found"))
                    }
                }
            } catch (e: Throwable) {
                sendJson(output, 500, mapOf("ok" to false, "error" to (e.message ?: "服务器内部错误")))
            }
        }
    }

    /**
     * Input that is not a JSON object, such as "[1]" or plain text, gives an empty JsonObject
     * instead of throwing.
     */
    private fun parseJson(text: String): JsonObject {
        return try {
            JsonParser.parseString(text).asJsonObject
        } catch (_: Throwable) {
            JsonObject()
        }
    }

    private fun sendJson(output: OutputStream, status: Int, data: Any) {
        // The JSON is encoded as UTF-8 bytes, so Content-Length counts bytes, not characters.
        val bytes = gson.toJson(data).toByteArray(StandardCharsets.UTF_8)
        sendResponse(output, status, "application/json; charset=utf-8", bytes)
    }

    private fun sendResponse(output: OutputStream, status: Int, type: String, body: ByteArray) {
        // The codes the handlers send are 200, 204, 400, 403, 404 and 500. 500 and any unlisted
        // status use the default text.
        val statusText = when (status) {
            200 -> "OK"
            204 -> "No Content"
            400 -> "Bad Request"
            403 -> "Forbidden"
            404 -> "Not Found"
            else -> "Internal Server Error"
        }
        // Lines end in CRLF, and the header block ends with an empty CRLF line, as HTTP/1.1
        // framing requires.
        val header = buildString {
            append("HTTP/1.1 $status $statusText\r\n")
            append("Content-Type: $type\r\n")
            append("Content-Length: ${body.size}\r\n")
            append("Access-Control-Allow-Methods: GET, POST, OPTIONS\r\n")
            append("Access-Control-Allow-Headers: Content-Type\r\n")
            append("Connection: close\r\n")
            append("\r\n")
        }
        output.write(header.toByteArray(StandardCharsets.US_ASCII))
        // Skips the body write for empty bodies, such as the 204 reply to OPTIONS.
        if (body.isNotEmpty()) {
            output.write(body)
        }
        output.flush()
    }

    /**
     * Reads one byte at a time up to LF and drops every CR, so "Host: a\r\n" yields "Host: a". The
     * bytes are decoded as UTF-8. At end of stream it returns null if nothing was read, or the
     * partial line otherwise.
     */
    private fun readAsciiLine(input: BufferedInputStream): String? {
        val buffer = ByteArrayOutputStream()
        while (true) {
            val byte = input.read()
            if (byte == -1) {
                return if (buffer.size() == 0) null else buffer.toString("UTF-8")
            }
            if (byte == '\n'.code) {
                return buffer.toString("UTF-8")
            }
            if (byte != '\r'.code) {
                buffer.write(byte)
            }
        }
    }

    /**
     * Loops because a single read may return fewer bytes than asked for. With length 100 and a
     * stream that ends after 60 bytes, it returns a 60-byte copy.
     */
    private fun readExactBytes(input: BufferedInputStream, length: Int): ByteArray {
        val bytes = ByteArray(length)
        var offset = 0
        while (offset < length) {
            val read = input.read(bytes, offset, length - offset)
            if (read == -1) break
            offset += read
        }
        return if (offset == length) bytes else bytes.copyOf(offset)
    }

    // 优先返回私有网段地址，否则返回最后找到的其他 IPv4 地址
    private fun detectLanIpAddress(): String {
        // Returned unchanged if enumeration fails, returns null, or finds no usable IPv4 address.
        var fallback = "127.0.0.1"
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return fallback
            var otherAddr: String? = null
            for (iface in Collections.list(interfaces)) {
                // Skips interfaces that are down, loopback or virtual.
                if (!iface.isUp || iface.isLoopback || iface.isVirtual) continue
                for (addr in Collections.list(iface.inetAddresses)) {
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        val hostAddr = addr.hostAddress ?: continue
                        if (hostAddr.startsWith("192.168.") || hostAddr.startsWith("10.") || (hostAddr.startsWith("172.") && hostAddr.split(".")[1].toInt() in 16..31)) {
                            return hostAddr
                        } else {
                            // Overwritten on each non-private match, so the last one found is
                            // kept.
                            otherAddr = hostAddr
                        }
                    }
                }
            }
            if (otherAddr != null) {
                fallback = otherAddr
            }
        } catch (_: Throwable) {}
        return fallback
    }

    companion object {
        /**
         * The page served at "/" and "/index.html". ${'$'} emits a literal dollar sign, so the
         * JavaScript template literals stay intact. Its script lists plugins on load, polls
         * /api/remote/status every 3 seconds, and checks status again 300 ms after each control
         * button. escapeHtml is applied to plugin name, version, author and sources before they
         * are placed in markup.
         */
        private val WEB_CONSOLE_HTML = """
<!DOCTYPE html>
<html lang="zh-CN">
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1,maximum-scale=1">
<title>爱听音乐 ATMusicTV · 手机遥控与插件中心</title>
<style>
  :root {
    --bg: #090d16; --card: #121b2e; --border: #233354;
    --accent: #38bdf8; --accent2: #22d3ee; --text: #e2e8f0; --muted: #94a3b8;
    --ok: #34d399; --err: #f87171;
  }
  * { box-sizing: border-box; margin: 0; padding: 0; }
  body { background: var(--bg); color: var(--text); font-family: -apple-system, BlinkMacSystemFont, "Segoe UI", Roboto, sans-serif; padding: 16px; max-width: 640px; margin: 0 auto; }
  header { display: flex; align-items: center; justify-content: space-between; margin-bottom: 16px; }
  h1 { font-size: 20px; background: linear-gradient(90deg, var(--accent), var(--accent2)); -webkit-background-clip: text; color: transparent; }
  .pill { font-size: 12px; color: var(--accent); background: rgba(56,189,248,.12); border: 1px solid rgba(56,189,248,.35); padding: 4px 10px; border-radius: 99px; }
  .card { background: var(--card); border: 1px solid var(--border); border-radius: 16px; padding: 16px; margin-bottom: 14px; }
  .card h2 { font-size: 15px; margin-bottom: 10px; color: #f8fafc; }
  .sub { font-size: 12px; color: var(--muted); margin-bottom: 12px; line-height: 1.5; }
  input, textarea { width: 100%; background: #0b1222; border: 1px solid var(--border); border-radius: 10px; color: var(--text); padding: 11px 12px; font-size: 14px; outline: none; }
  input:focus, textarea:focus { border-color: var(--accent); }
  textarea { min-height: 110px; font-family: ui-monospace, monospace; font-size: 12px; resize: vertical; }
  .row { display: flex; gap: 8px; margin-top: 10px; flex-wrap: wrap; }
  button { background: linear-gradient(135deg, #0ea5e9, #06b6d4); color: #04131c; font-weight: 600; border: none; border-radius: 10px; padding: 10px 16px; font-size: 14px; cursor: pointer; flex: 1; }
  button.sec { background: #1e293b; color: var(--text); border: 1px solid var(--border); }
  button.danger { background: rgba(248,113,113,.15); color: var(--err); border: 1px solid rgba(248,113,113,.35); flex: 0 0 auto; }
  button:active { opacity: .85; }
  .file-box { border: 1.5px dashed rgba(56,189,248,.45); border-radius: 12px; padding: 18px; text-align: center; cursor: pointer; background: rgba(56,189,248,.05); }
  .file-box input { display: none; }
  .plugin-item { border: 1px solid var(--border); border-radius: 12px; padding: 12px; margin-top: 10px; background: #0d1526; }
  .plugin-head { display: flex; justify-content: space-between; align-items: center; gap: 8px; }
  .badge { font-size: 11px; padding: 2px 7px; border-radius: 6px; background: rgba(56,189,248,.16); color: var(--accent); }
  .badge.active { background: rgba(52,211,153,.18); color: var(--ok); }
  .toast { position: fixed; left: 50%; bottom: 24px; transform: translateX(-50%); background: #0f172a; border: 1px solid var(--accent); color: #fff; padding: 10px 18px; border-radius: 12px; font-size: 13px; display: none; z-index: 99; max-width: 90%; box-shadow: 0 8px 24px rgba(0,0,0,.5); }
  .now-playing { display: flex; justify-content: space-between; align-items: center; gap: 10px; margin-bottom: 10px; }
</style>
</head>
<body>
  <header>
    <h1>爱听音乐 ATMusicTV</h1>
    <span class="pill">局域网直连</span>
  </header>

  <!-- 手机遥控搜歌 & 播放控制 -->
  <div class="card">
    <h2>📱 遥控搜歌 & 播放</h2>
    <div class="now-playing">
      <div>
        <div id="np-title" style="font-weight:600;font-size:14px;">未在播放</div>
        <div id="np-artist" style="font-size:12px;color:var(--muted);"></div>
      </div>
      <span id="np-quality" class="badge">320k</span>
    </div>
    <div class="row" style="margin-bottom:12px;">
      <button class="sec" onclick="ctrl('prev')">⏮ 上一首</button>
      <button onclick="ctrl('toggle')" id="btn-play">⏯ 播放/暂停</button>
      <button class="sec" onclick="ctrl('next')">⏭ 下一首</button>
    </div>
    <div class="row">
      <input id="search-input" placeholder="在手机输入歌名或歌手，一键推送到电视搜索..." />
      <button style="flex:0 0 88px;" onclick="pushSearch()">搜歌</button>
    </div>
  </div>

  <!-- 上传 .js 插件文件 -->
  <div class="card">
    <h2>🧩 导入音源插件（兼容 Ceru v2 / CR / 洛雪 LX）</h2>
    <p class="sub">支持本地上传 <code>.js</code> 插件脚本、粘贴在线插件链接或直接粘贴代码。所有插件仅在本地电视沙箱运行。</p>
    <label class="file-box">
      <input type="file" id="file-input" accept=".js,text/javascript,application/javascript,text/plain" onchange="uploadFile(this)" />
      <div style="font-size:15px;font-weight:600;color:var(--accent);">点击选择本地 .js 插件文件</div>
      <div style="font-size:12px;color:var(--muted);margin-top:4px;">自动识别 Ceru v2、CR 与 LX Music (LX) 格式</div>
    </label>

    <div class="row" style="margin-top:14px;">
      <input id="url-input" placeholder="或粘贴插件 URL（如 https://.../source.js）" />
      <button style="flex:0 0 96px;" onclick="importUrl()">URL导入</button>
    </div>

    <div style="margin-top:12px;">
      <textarea id="code-input" placeholder="或直接粘贴插件 JS 源代码..."></textarea>
      <div class="row">
        <button class="sec" onclick="importCode()">粘贴代码导入</button>
      </div>
    </div>
  </div>

  <!-- 已安装插件列表 -->
  <div class="card">
    <div style="display:flex;justify-content:space-between;align-items:center;">
      <h2 style="margin:0;">📦 电视端已安装插件</h2>
      <button class="sec" style="flex:0 0 auto;padding:6px 12px;font-size:12px;" onclick="loadPlugins()">刷新</button>
    </div>
    <div id="plugin-list" style="margin-top:8px;">
      <div class="sub">加载中...</div>
    </div>
  </div>

  <div id="toast" class="toast"></div>

<script>
function toast(msg) {
  const el = document.getElementById('toast');
  el.textContent = msg;
  el.style.display = 'block';
  clearTimeout(window.__t);
  window.__t = setTimeout(() => el.style.display = 'none', 3200);
}

async function postJson(url, data) {
  const resp = await fetch(url, {
    method: 'POST',
    headers: { 'Content-Type': 'application/json' },
    body: JSON.stringify(data)
  });
  return resp.json();
}

async function uploadFile(input) {
  const file = input.files && input.files[0];
  if (!file) return;
  toast('正在上传并解析 ' + file.name + ' ...');
  const reader = new FileReader();
  reader.onload = async () => {
    try {
      const res = await postJson('/api/plugin/code', { name: file.name, code: reader.result });
      if (res.ok) { toast('✅ ' + res.message); loadPlugins(); }
      else toast('❌ ' + (res.error || '导入失败'));
    } catch (e) { toast('❌ 网络错误: ' + e.message); }
    input.value = '';
  };
  reader.readAsText(file, 'utf-8');
}

async function importUrl() {
  const url = document.getElementById('url-input').value.trim();
  if (!url) return toast('请先输入插件链接');
  toast('正在从电视端下载插件...');
  try {
    const res = await postJson('/api/plugin/url', { url });
    if (res.ok) {
      toast('✅ ' + res.message);
      document.getElementById('url-input').value = '';
      loadPlugins();
    } else toast('❌ ' + (res.error || '导入失败'));
  } catch (e) { toast('❌ ' + e.message); }
}

async function importCode() {
  const code = document.getElementById('code-input').value.trim();
  if (!code) return toast('请先粘贴 JS 代码');
  toast('正在解析插件代码...');
  try {
    const res = await postJson('/api/plugin/code', { name: '手动粘贴插件.js', code });
    if (res.ok) {
      toast('✅ ' + res.message);
      document.getElementById('code-input').value = '';
      loadPlugins();
    } else toast('❌ ' + (res.error || '解析失败'));
  } catch (e) { toast('❌ ' + e.message); }
}

async function loadPlugins() {
  try {
    const res = await (await fetch('/api/plugins')).json();
    const box = document.getElementById('plugin-list');
    if (!res.plugins || res.plugins.length === 0) {
      box.innerHTML = '<div class="sub" style="margin-top:8px;">暂无已安装插件，请在上方上传或导入。</div>';
      return;
    }
    box.innerHTML = res.plugins.map(p => `
      <div class="plugin-item">
        <div class="plugin-head">
          <div>
            <strong>${'$'}{escapeHtml(p.name)}</strong>
            <span class="badge">${'$'}{(p.format || 'cr').toUpperCase()}</span>
            ${'$'}{p.isActive ? '<span class="badge active">当前使用</span>' : ''}
          </div>
          <span style="font-size:12px;color:var(--muted);">v${'$'}{escapeHtml(p.version)}</span>
        </div>
        <div style="font-size:12px;color:var(--muted);margin:6px 0;">
          作者: ${'$'}{escapeHtml(p.author)} · 音源: ${'$'}{escapeHtml((p.sources || []).join(', ')) || '通用'}
        </div>
        <div class="row">
          ${'$'}{!p.isActive ? `<button class="sec" onclick="activatePlugin('${'$'}{p.id}')">设为当前</button>` : ''}
          <button class="sec" onclick="testPlugin('${'$'}{p.id}')">测试连通</button>
          <button class="danger" onclick="deletePlugin('${'$'}{p.id}')">删除</button>
        </div>
      </div>
    `).join('');
  } catch (e) {
    document.getElementById('plugin-list').innerHTML = '<div class="sub">加载失败</div>';
  }
}

async function activatePlugin(id) {
  await postJson('/api/plugin/activate', { id });
  toast('✅ 已切换当前音源插件');
  loadPlugins();
}

async function testPlugin(id) {
  toast('正在测试插件解析...');
  const res = await postJson('/api/plugin/test', { id });
  if (res.ok) toast('✅ ' + res.message);
  else toast('❌ ' + (res.error || '测试失败'));
}

async function deletePlugin(id) {
  if (!confirm('确认删除该插件？')) return;
  await postJson('/api/plugin/delete', { id });
  toast('已删除插件');
  loadPlugins();
}

async function pushSearch() {
  const kw = document.getElementById('search-input').value.trim();
  if (!kw) return toast('请输入歌名或歌手');
  const res = await postJson('/api/remote/search', { keyword: kw });
  if (res.ok) toast('📺 ' + res.message);
  else toast('❌ ' + res.error);
}

async function ctrl(action) {
  await postJson('/api/remote/control', { action });
  setTimeout(loadStatus, 300);
}

async function loadStatus() {
  try {
    const res = await (await fetch('/api/remote/status')).json();
    if (res.playback) {
      document.getElementById('np-title').textContent = res.playback.title || '未在播放';
      document.getElementById('np-artist').textContent = res.playback.artist || '';
      document.getElementById('np-quality').textContent = res.playback.quality || '320k';
      document.getElementById('btn-play').textContent = res.playback.isPlaying ? '⏸ 暂停' : '▶ 播放';
    }
  } catch (_) {}
}

function escapeHtml(s) {
  return String(s || '').replace(/[&<>"']/g, c => ({'&':'&amp;','<':'&lt;','>':'&gt;','"':'&quot;',"'":'&#39;'}[c]));
}

loadPlugins();
loadStatus();
setInterval(loadStatus, 3000);
</script>
</body>
</html>
""".trimIndent()
    }
}
