// Stand-in: the WebView JS stand-in (a renderer). Robolectric's WebView runs no JavaScript; this shadow of
// android.webkit.WebView runs a page's inline <script>s in GraalJS, one JS context and one thread per WebView.
// Registered for all tests in robolectric.properties; call ShadowJsWebView.reset() after each test.
package com.ixbefen.tv.stubs

import android.os.Handler
import android.os.Looper
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import java.lang.reflect.InvocationTargetException
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Engine
import org.graalvm.polyglot.PolyglotException
import org.graalvm.polyglot.Source
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyExecutable
import org.graalvm.polyglot.proxy.ProxyObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * Runs each inline script of a page given to loadDataWithBaseURL in a fresh GraalJS context, on
 * one daemon thread per WebView, and posts page and console callbacks to the main looper. All
 * context work goes through the js executor, so the bridges, the context and the timers change
 * only on that thread and in the order of the calls. newContext installs Java helpers for base64,
 * timers and logging; a JS prelude then hides them behind browser-like globals, and every
 * registered bridge is added again. Each instance stays in LIVE until reset() shuts down its
 * context and thread.
 */
@Implements(WebView::class)
class ShadowJsWebView : ShadowWebView() {
    @RealObject private lateinit var real: WebView
    private val js = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "webview-js").apply { isDaemon = true } }
    private val main = Handler(Looper.getMainLooper())
    // touched only on the js thread
    private val bridges = LinkedHashMap<String, Any>()
    private val timers = ConcurrentHashMap<Int, Future<*>>()
    private var nextTimer = 1
    private var cx: Context? = null

    init { LIVE.add(this) }

    @Implementation
    override fun addJavascriptInterface(obj: Any, name: String) {
        super.addJavascriptInterface(obj, name)
        // Unlike Android's WebView, where an added interface shows up only after the next page
        // load, here it joins the current context at once.
        js.execute { bridges[name] = obj; cx?.getBindings("js")?.putMember(name, bridgeProxy(obj)) }
    }

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        val url = baseUrl ?: "about:blank"
        // Scripts with a src attribute are dropped, not fetched as a browser would; no DOM is
        // built, so only the inline scripts run.
        val scripts = Regex("<script\\b([^>]*)>([\\s\\S]*?)</script\\s*>", RegexOption.IGNORE_CASE).findAll(data)
            .filter { !it.groupValues[1].contains("src=") }.map { it.groupValues[2] }.toList()
        val client = webViewClient
        client?.let { main.post { it.onPageStarted(real, url, null) } }
        js.execute {
            newContext(url) // a load gets a fresh global scope, like a navigation
            scripts.forEach { eval(it, url) }
            client?.let { main.post { it.onPageFinished(real, url) } }
        }
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        js.execute {
            // Before any page load there is no context, so the callback gets "null", where Android
            // would run the script in a blank page.
            val v = cx?.let { eval(script, "evaluateJavascript") }
            val json = v?.let { cx!!.getBindings("js").getMember("__toJson").execute(it).asString() } ?: "null"
            callback?.let { main.post { it.onReceiveValue(json) } }
        }
    }

    @Implementation
    override fun destroy() {
        super.destroy()
        destroyJs()
    }

    private fun destroyJs() {
        if (js.isShutdown) return
        js.execute { cx?.close(true); cx = null }
        js.shutdown()
    }

    private fun console(level: String, message: String, source: String, line: Int) {
        val l = when (level) {
            "error" -> ConsoleMessage.MessageLevel.ERROR
            "warn" -> ConsoleMessage.MessageLevel.WARNING
            "debug" -> ConsoleMessage.MessageLevel.DEBUG
            else -> ConsoleMessage.MessageLevel.LOG
        }
        if (l == ConsoleMessage.MessageLevel.ERROR) System.err.println("[webview-js] $message ($source:$line)")
        val chrome = webChromeClient ?: return
        main.post { chrome.onConsoleMessage(ConsoleMessage(message, source, line, l)) }
    }

    private fun eval(code: String, name: String): Value? = try {
        cx!!.eval(Source.newBuilder("js", code, name).buildLiteral())
    } catch (e: PolyglotException) {
        console("error", "Uncaught " + e.message, name, e.sourceLocation?.startLine ?: 0)
        null
    }

    private fun newContext(url: String) {
        cx?.close(true)
        timers.values.forEach { it.cancel(false) }
        timers.clear()
        val c = Context.newBuilder("js").engine(engine).build()
        cx = c
        val g = c.getBindings("js")
        g.putMember("__atob", ProxyExecutable { a ->
            var s = a[0].asString().replace(Regex("[\\t\\n\\f\\r ]"), "")
            while (s.length % 4 != 0) s += "="
            String(Base64.getDecoder().decode(s).map { (it.toInt() and 0xff).toChar() }.toCharArray())
        })
        g.putMember("__btoa", ProxyExecutable { a ->
            val s = a[0].asString()
            require(s.all { it.code <= 0xff }) { "InvalidCharacterError: btoa: char > 0xFF" }
            Base64.getEncoder().encodeToString(ByteArray(s.length) { s[it].code.toByte() })
        })
        g.putMember("__setTimer", ProxyExecutable { a -> // (fn, ms, repeat)
            val fn = a[0]
            val ms = maxOf(0L, if (a[1].isNumber) a[1].asDouble().toLong() else 0L)
            val repeat = a[2].asBoolean()
            val id = nextTimer++
            val run = Runnable {
                if (!repeat) timers.remove(id)
                if (cx === c) {
                    try { fn.executeVoid() } catch (e: PolyglotException) { console("error", "Uncaught " + e.message, "timer", 0) }
                }
            }
            timers[id] = if (repeat) js.scheduleAtFixedRate(run, ms, maxOf(1L, ms), TimeUnit.MILLISECONDS)
            else js.schedule(run, ms, TimeUnit.MILLISECONDS)
            id
        })
        g.putMember("__clearTimer", ProxyExecutable { a ->
            if (a[0].isNumber) timers.remove(a[0].asInt())?.cancel(false)
            null
        })
        g.putMember("__log", ProxyExecutable { a -> console(a[0].asString(), a[1].asString(), url, 0); null })
        c.eval("js", PRELUDE.replace("\$LOCATION", jsString(url)))
        bridges.forEach { (n, o) -> g.putMember(n, bridgeProxy(o)) }
    }

    companion object {
        private val LIVE: MutableSet<ShadowJsWebView> = ConcurrentHashMap.newKeySet()

        /** Shared engine (code cache) for all contexts of this class loader. */
        private val engine: Engine by lazy {
            Engine.newBuilder("js").option("engine.WarnInterpreterOnly", "false").build()
        }

        /** Stops every JS thread and context; Robolectric calls no @Resetter of a custom shadow. */
        fun reset() {
            ShadowWebView.reset()
            LIVE.forEach { it.destroyJs() }
            LIVE.clear()
        }

        /** Only @JavascriptInterface methods; arguments coerced to the Java parameter types, as Android's bridge does. */
        private fun bridgeProxy(target: Any): ProxyObject {
            val byName = target.javaClass.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }
                .groupBy { it.name }
            return ProxyObject.fromMap(byName.mapValues { (n, ms) ->
                ProxyExecutable { args ->
                    val m = ms.firstOrNull { it.parameterCount == args.size }
                        ?: throw IllegalArgumentException("Method not found: $n/${args.size}")
                    val jargs = Array(args.size) { coerce(args[it], m.parameterTypes[it]) }
                    try {
                        m.isAccessible = true
                        m.invoke(target, *jargs)
                    } catch (e: InvocationTargetException) {
                        throw RuntimeException(e.cause)
                    }
                }
            })
        }

        private fun coerce(v: Value, t: Class<*>): Any? = when (t) {
            String::class.java -> if (v.isNull) null else if (v.isString) v.asString() else v.toString()
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> if (v.isNumber) v.asDouble().toInt() else 0
            Long::class.javaPrimitiveType, Long::class.javaObjectType -> if (v.isNumber) v.asDouble().toLong() else 0L
            Double::class.javaPrimitiveType, Double::class.javaObjectType -> if (v.isNumber) v.asDouble() else 0.0
            Float::class.javaPrimitiveType, Float::class.javaObjectType -> if (v.isNumber) v.asDouble().toFloat() else 0f
            Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> v.isBoolean && v.asBoolean()
            else -> null
        }

        private fun jsString(s: String) = "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n") + "'"

        /** Browser globals GraalJS lacks, in an IIFE so that nothing clashes with a page's own top-level names. */
        private val PRELUDE = """
(() => {
  globalThis.window = globalThis; globalThis.self = globalThis;
  globalThis.location = { href: ${'$'}LOCATION };
  globalThis.navigator = { userAgent: 'Mozilla/5.0 (Linux; Android 15) RobolectricGraalJS' };
  const A = globalThis.__atob, B = globalThis.__btoa, S = globalThis.__setTimer, C = globalThis.__clearTimer, L = globalThis.__log;
  for (const k of ['__atob', '__btoa', '__setTimer', '__clearTimer', '__log']) delete globalThis[k];
  globalThis.atob = s => A(String(s)); globalThis.btoa = s => B(String(s));
  const fn = (f, a) => typeof f === 'function' ? () => f(...a) : () => (0, eval)(String(f));
  globalThis.setTimeout = (f, ms, ...a) => S(fn(f, a), Number(ms) || 0, false);
  globalThis.setInterval = (f, ms, ...a) => S(fn(f, a), Number(ms) || 0, true);
  globalThis.clearTimeout = globalThis.clearInterval = id => { C(id); };
  const fmt = a => a.map(x => typeof x === 'string' ? x : (() => { try { return JSON.stringify(x); } catch (e) { return String(x); } })()).join(' ');
  globalThis.console = {};
  for (const l of ['log', 'info', 'warn', 'error', 'debug']) console[l] = (...a) => L(l, fmt(a));
  Object.defineProperty(globalThis, '__toJson', { value: v => { try { const s = JSON.stringify(v); return s === undefined ? 'null' : s; } catch (e) { return 'null'; } } });

  const dec = s => decodeURIComponent(s.replace(/\+/g, ' '));
  const enc = s => encodeURIComponent(s).replace(/%20/g, '+');
  class URLSearchParams {
    constructor(init) {
      this._l = [];
      if (typeof init === 'string') {
        for (const p of init.replace(/^\?/, '').split('&').filter(Boolean)) {
          const i = p.indexOf('=');
          this._l.push(i < 0 ? [dec(p), ''] : [dec(p.slice(0, i)), dec(p.slice(i + 1))]);
        }
      } else if (init) {
        for (const [k, v] of (Array.isArray(init) || init instanceof URLSearchParams ? init : Object.entries(init))) this.append(k, v);
      }
    }
    append(k, v) { this._l.push([String(k), String(v)]); }
    delete(k) { this._l = this._l.filter(e => e[0] !== String(k)); }
    get(k) { const e = this._l.find(e => e[0] === String(k)); return e ? e[1] : null; }
    getAll(k) { return this._l.filter(e => e[0] === String(k)).map(e => e[1]); }
    has(k) { return this._l.some(e => e[0] === String(k)); }
    set(k, v) { this.delete(k); this.append(k, v); }
    forEach(f) { this._l.forEach(([k, v]) => f(v, k, this)); }
    entries() { return this._l.map(e => [e[0], e[1]])[Symbol.iterator](); }
    [Symbol.iterator]() { return this.entries(); }
    toString() { return this._l.map(([k, v]) => enc(k) + '=' + enc(v)).join('&'); }
  }
  const RE = /^([a-z][a-z0-9+.-]*:)\/\/([^\/?#]*)([^?#]*)(\?[^#]*)?(#.*)?${'$'}/i;
  class URL {
    constructor(url, base) {
      let s = String(url).trim();
      if (!/^[a-z][a-z0-9+.-]*:/i.test(s)) {
        if (base === undefined || base === null) throw new TypeError('Invalid URL: ' + s);
        const b = base instanceof URL ? base : new URL(base);
        if (s.startsWith('//')) s = b.protocol + s;
        else if (s.startsWith('/')) s = b.origin + s;
        else if (s.startsWith('?')) s = b.origin + b.pathname + s;
        else if (s.startsWith('#')) s = b.origin + b.pathname + b.search + s;
        else s = b.origin + b.pathname.replace(/[^\/]*${'$'}/, '') + s;
      }
      const m = RE.exec(s);
      if (!m) throw new TypeError('Invalid URL: ' + s);
      this.protocol = m[1].toLowerCase(); this.host = m[2]; this.pathname = m[3] || '/'; this.hash = m[5] || '';
      this.hostname = m[2].replace(/:\d+${'$'}/, ''); this.port = (m[2].match(/:(\d+)${'$'}/) || ['', ''])[1];
      this.searchParams = new URLSearchParams(m[4] || '');
    }
    get search() { const q = this.searchParams.toString(); return q ? '?' + q : ''; }
    set search(v) { this.searchParams = new URLSearchParams(String(v)); }
    get origin() { return this.protocol + '//' + this.host; }
    get href() { return this.origin + this.pathname + this.search + this.hash; }
    toString() { return this.href; }
    toJSON() { return this.href; }
  }
  globalThis.URL = URL; globalThis.URLSearchParams = URLSearchParams;
})();
"""
    }
}
