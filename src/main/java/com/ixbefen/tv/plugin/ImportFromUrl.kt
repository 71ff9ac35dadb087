package com.ixbefen.tv.plugin

import com.ixbefen.tv.data.model.PluginRecord

import okhttp3.Request

internal suspend fun PluginManager.runImportFromUrl(url: String): Result<PluginRecord> {
    return runCatching {
        val normalizedUrl = url.trim()
        if (!normalizedUrl.startsWith("http://") &&
            !normalizedUrl.startsWith("https://")
        ) {
            throw IllegalArgumentException("插件地址必须以 http:// 或 https:// 开头")
        }
        val request = Request.Builder()
            .url(normalizedUrl)
            .header("User-Agent", "ATMusicTV/1.0")
            .build()
        val code = httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("下载插件失败 (HTTP ${response.code})")
            response.body?.string() ?: throw IllegalStateException("插件内容为空")
        }

        importFromCode(code, normalizedUrl).getOrThrow()
    }
}
