package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixbefen.tv.data.model.MarketPluginItem
import com.ixbefen.tv.data.model.PluginLogEntry
import com.ixbefen.tv.data.model.PluginRecord
import com.ixbefen.tv.ui.MarketUiState
import com.ixbefen.tv.ui.components.QrCodeImage
import com.ixbefen.tv.ui.components.TvPillButton
import com.ixbefen.tv.ui.theme.CeruColors
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The plugin center: market, installed and log sub-tabs on the left, and on the right the LAN
 * console QR code with the import actions. Every action leaves through a callback; the screen keeps
 * only the sub-tab and the URL import dialog.
 */
@Composable
fun PluginScreen(
    marketState: MarketUiState,
    installedPlugins: List<PluginRecord>,
    pluginErrors: Map<String, String>,
    pluginLogs: List<PluginLogEntry>,
    lanServerUrl: String,
    onSelectMarketCategory: (String) -> Unit,
    onRefreshMarketCatalog: () -> Unit,
    onInstallMarketPlugin: (MarketPluginItem) -> Unit,
    onInstallCategoryBundle: (String) -> Unit,
    onUpdateCategoryPlugins: (String) -> Unit,
    onRefreshLanIp: () -> Unit,
    onImportFromUrl: (String) -> Unit,
    onImportSampleDemo: () -> Unit,
    onActivatePlugin: (String) -> Unit,
    onReloadPlugin: (PluginRecord) -> Unit,
    onTestPlugin: (PluginRecord) -> Unit,
    onDeletePlugin: (String) -> Unit,
    onClearLogs: () -> Unit,
) {
    // 0 = market, 1 = installed, 2 = logs
    val subTab = remember { mutableIntStateOf(0) }
    val urlInput = remember { mutableStateOf("") }
    val showUrlDialog = remember { mutableStateOf(false) }

    Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("插件中心", color = CeruColors.textPrimary, fontSize = 24.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.weight(1f))
                TvPillButton(text = "音源市场", onClick = { subTab.intValue = 0 }, selected = subTab.intValue == 0)
                TvPillButton(text = "已安装 (${installedPlugins.size})", onClick = { subTab.intValue = 1 }, selected = subTab.intValue == 1)
                TvPillButton(text = "运行日志", onClick = { subTab.intValue = 2 }, selected = subTab.intValue == 2)
            }
            Spacer(Modifier.height(14.dp))
            when (subTab.intValue) {
                0 -> MarketTab(marketState, installedPlugins, pluginErrors, onSelectMarketCategory, onRefreshMarketCatalog, onInstallMarketPlugin, onInstallCategoryBundle, onUpdateCategoryPlugins, subTab)
                1 -> if (installedPlugins.isEmpty()) {
                    PluginEmptyHint("还没有安装音源插件，可在音源市场一键安装，或扫码从手机导入")
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        items(installedPlugins.size, key = { installedPlugins[it].id }) { index ->
                            InstalledPluginItemContent(installedPlugins, pluginErrors, onActivatePlugin, onReloadPlugin, onTestPlugin, onDeletePlugin)(this, index)
                        }
                    }
                }
                else -> Column(modifier = Modifier.fillMaxSize()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("共 ${pluginLogs.size} 条日志", color = CeruColors.textSecondary, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        TvPillButton(text = "清空日志", onClick = onClearLogs, icon = Icons.Filled.Delete, isDanger = true)
                    }
                    Spacer(Modifier.height(10.dp))
                    val timeFmt = remember { SimpleDateFormat("HH:mm:ss", Locale.getDefault()) }
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(14.dp))
                            .background(CeruColors.surface.copy(alpha = 0.6f))
                            .padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        items(pluginLogs.size) { index -> PluginLogItem(pluginLogs, timeFmt)(this, index) }
                    }
                }
            }
        }

        // LAN console: the phone opens this address to upload plugins and to control playback.
        Column(
            modifier = Modifier
                .width(250.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(CeruColors.surface)
                .border(1.dp, CeruColors.border, RoundedCornerShape(18.dp))
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("手机扫码导入插件", color = CeruColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            if (lanServerUrl.isNotBlank()) {
                QrCodeImage(lanServerUrl, size = 168.dp, modifier = Modifier.weight(1f, fill = false))
                Text(lanServerUrl, color = CeruColors.accent, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            } else {
                Text("局域网服务启动中…", color = CeruColors.textSecondary, fontSize = 13.sp)
            }
            TvPillButton(text = "刷新地址", onClick = onRefreshLanIp, icon = Icons.Filled.Refresh)
            TvPillButton(text = "从链接导入", onClick = { showUrlDialog.value = true }, icon = Icons.Filled.Link)
            TvPillButton(text = "导入演示插件", onClick = onImportSampleDemo, icon = Icons.Filled.Add)
        }
    }

    if (showUrlDialog.value) {
        AlertDialog(
            onDismissRequest = { showUrlDialog.value = false },
            confirmButton = { PluginScreenImportButton(onImportFromUrl, urlInput, showUrlDialog)() },
            dismissButton = { TvPillButton(text = "取消", onClick = { showUrlDialog.value = false }) },
            title = { Text("从链接导入插件", color = CeruColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold) },
            text = {
                OutlinedTextField(
                    value = urlInput.value,
                    onValueChange = { urlInput.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("https://…/plugin.js", color = CeruColors.textMuted) },
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = CeruColors.textPrimary,
                        unfocusedTextColor = CeruColors.textPrimary,
                        focusedBorderColor = CeruColors.accent,
                        unfocusedBorderColor = CeruColors.border
                    )
                )
            },
            containerColor = CeruColors.surfaceElevated
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun MarketTab(
    marketState: MarketUiState,
    installedPlugins: List<PluginRecord>,
    pluginErrors: Map<String, String>,
    onSelectMarketCategory: (String) -> Unit,
    onRefreshMarketCatalog: () -> Unit,
    onInstallMarketPlugin: (MarketPluginItem) -> Unit,
    onInstallCategoryBundle: (String) -> Unit,
    onUpdateCategoryPlugins: (String) -> Unit,
    subTab: androidx.compose.runtime.MutableIntState,
) {
    val categories = remember(marketState.items) { listOf("全部") + marketState.items.map { it.category }.distinct() }
    val category = marketState.selectedCategory
    val rows = (if (category == "全部") marketState.items else marketState.items.filter { it.category == category }).chunked(2)
    val installedById = installedPlugins.associateBy { it.id }
    val installedByName = installedPlugins.associateBy { it.name }

    Column(modifier = Modifier.fillMaxSize()) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(vertical = 5.dp)) {
            items(categories.size) { index -> PluginScreenCategoryItem(categories, marketState, onSelectMarketCategory)(this, index) }
        }
        Spacer(Modifier.height(8.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TvPillButton(text = "一键安装/修复「$category」", onClick = { onInstallCategoryBundle(category) }, icon = Icons.Filled.Download, isPrimary = true)
            TvPillButton(text = "一键更新", onClick = { onUpdateCategoryPlugins(category) })
            TvPillButton(
                text = if (marketState.isRefreshing) "同步中…" else "同步在线目录",
                onClick = onRefreshMarketCatalog,
                icon = Icons.Filled.Refresh
            )
            Text(
                if (marketState.isSyncedLive) "在线目录" else "内置目录",
                color = CeruColors.textMuted,
                fontSize = 12.sp,
                maxLines = 1,
                modifier = Modifier.align(Alignment.CenterVertically)
            )
        }
        marketState.error?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = CeruColors.danger, fontSize = 12.sp, maxLines = 2)
        }
        Spacer(Modifier.height(10.dp))
        if (rows.isEmpty()) {
            PluginEmptyHint("「$category」暂无音源")
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                items(rows.size) { index ->
                    MarketPluginItemContent(rows, installedById, installedByName, pluginErrors, marketState, onInstallMarketPlugin, subTab)(this, index)
                }
            }
        }
    }
}

/** A market card; its button reads install, update, repair or installed from the item's state. */
@Composable
internal fun MarketPluginCard(
    item: MarketPluginItem,
    isInstalled: Boolean,
    hasUpdate: Boolean,
    errorMessage: String?,
    isInstalling: Boolean,
    installAction: () -> Unit,
    modifier: Modifier,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(CeruColors.surface)
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)).background(CeruColors.accent.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center
            ) {
                Text(item.monogram(), color = CeruColors.cyan, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("${item.name} v${item.version}", color = CeruColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(item.author, color = CeruColors.textMuted, fontSize = 11.5.sp, maxLines = 1)
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(item.description, color = CeruColors.textSecondary, fontSize = 12.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text("音质：" + item.qualities.joinToString(" / "), color = CeruColors.textMuted, fontSize = 11.5.sp)
        if (errorMessage != null) {
            Text(errorMessage, color = CeruColors.danger, fontSize = 11.5.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(8.dp))
        TvPillButton(
            text = when {
                isInstalling -> "安装中…"
                errorMessage != null -> "修复"
                hasUpdate -> "更新"
                isInstalled -> "已安装"
                else -> "安装"
            },
            onClick = { if (!isInstalling) installAction() },
            isPrimary = !isInstalled || hasUpdate,
            isDanger = errorMessage != null
        )
    }
}

/** An installed plugin: name, version, author, format, sources, the active badge and its four actions. */
@Composable
internal fun PluginItemCard(
    plugin: PluginRecord,
    errorMessage: String?,
    activateAction: () -> Unit,
    reloadAction: () -> Unit,
    testAction: () -> Unit,
    deleteAction: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(CeruColors.surface)
            .border(1.dp, if (plugin.isActive) CeruColors.accent.copy(alpha = 0.6f) else Color.Transparent, RoundedCornerShape(16.dp))
            .padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${plugin.name} v${plugin.version}", color = CeruColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
            if (plugin.isActive) {
                Spacer(Modifier.width(8.dp))
                Text(
                    "当前生效",
                    color = CeruColors.cyan,
                    fontSize = 11.sp,
                    modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(CeruColors.accent.copy(alpha = 0.16f)).padding(horizontal = 7.dp, vertical = 2.dp)
                )
            }
        }
        Text(
            "${plugin.author.ifBlank { "未知作者" }} · ${plugin.format.uppercase()} · " + plugin.sources.joinToString(" / ") { it.name.ifBlank { it.sourceId } },
            color = CeruColors.textSecondary,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        if (errorMessage != null) {
            Text(errorMessage, color = CeruColors.danger, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (!plugin.isActive) TvPillButton(text = "设为当前", onClick = activateAction, isPrimary = true)
            TvPillButton(text = "重载", onClick = reloadAction)
            TvPillButton(text = "测试", onClick = testAction)
            TvPillButton(text = "删除", onClick = deleteAction, isDanger = true)
        }
    }
}

@Composable
private fun PluginEmptyHint(text: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(16.dp))
            .background(CeruColors.surface.copy(alpha = 0.5f)),
        contentAlignment = Alignment.Center
    ) {
        Text(text = text, color = CeruColors.textSecondary, fontSize = 15.sp)
    }
}
