/*
 * Builds the TV settings screen as one scrolling list of cards: title, a cinema visual item,
 * quality, font size, playback toggles, update and LAN connection. The screen holds no state of
 * its own; it reads TvSettingsState and AppUpdateUiState and reports every choice through
 * callbacks, so nothing changes until the caller feeds a new settings object back in. SettingsCard
 * gives each section the same frame, SettingsToggleRow and CeruButton draw the controls, and the
 * focusable modifier gives buttons a background and can pull D-pad focus onto the selected option.
 * Cinema mode comes from LocalVisualMode, not from the settings argument.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixbefen.tv.data.PlayerVisualStyle
import com.ixbefen.tv.data.TvSettingsState
import com.ixbefen.tv.data.VisualMode
import com.ixbefen.tv.ui.components.TvFocusableSurface
import com.ixbefen.tv.ui.components.TvPillButton
import com.ixbefen.tv.ui.theme.CeruColors
import com.ixbefen.tv.ui.theme.LocalDynamicPalette
import com.ixbefen.tv.ui.theme.LocalVisualMode
import com.ixbefen.tv.update.AppUpdateUiState

/**
 * Each pair maps the value stored in preferredQuality to its label. The quality buttons match on
 * the first element, and the connection card looks up the label here, showing the raw value when
 * no pair matches.
 */
private val QUALITY_OPTIONS = listOf(
    "128k" to "标准 128k",
    "320k" to "极高 320k",
    "flac" to "无损 FLAC",
    "flac24bit" to "Hi-Res 24bit",
    "hires" to "母带 Hi-Res",
)

/**
 * Each pair maps a lyricFontScale value to its label. Selection uses exact Float equality, so a
 * stored scale such as 0.9f matches no pair, and then no button is highlighted and none takes
 * focus.
 */
private val FONT_SCALES = listOf(
    0.85f to "标准字号",
    1.0f to "大号（TV 推荐）",
    1.22f to "超大（客厅远距）",
)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(
    settings: TvSettingsState,
    updateState: AppUpdateUiState,
    lanServerUrl: String,
    port: Int,
    onSelectQuality: (String) -> Unit,
    onSelectFontScale: (Float) -> Unit,
    onToggleCrossSource: (Boolean) -> Unit,
    onToggleTranslation: (Boolean) -> Unit,
    onToggleAutoResume: (Boolean) -> Unit,
    onSelectVisualMode: (VisualMode) -> Unit,
    onSelectPlayerVisualStyle: (PlayerVisualStyle) -> Unit,
    onCheckUpdate: () -> Unit,
    onOpenUpdateDialog: () -> Unit,
) {
    // Palette and mode are read once per composition and captured by the items below, so a change
    // to either recomposes the whole list.
    val palette = LocalDynamicPalette.current
    val isCinema = LocalVisualMode.current == VisualMode.CINEMA

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Text(
                text = "设置",
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                color = CeruColors.textPrimary,
            )
        }

        item {
            // The builder result is invoked with this item's LazyItemScope as its argument, so it
            // can use item-scoped modifiers.
            SettingsScreenCinemaItem(settings, onSelectVisualMode, onSelectPlayerVisualStyle)(this)
        }

        item {
            SettingsCard(title = "音质", subtitle = "播放码率偏好") {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    QUALITY_OPTIONS.forEach { (value, label) ->
                        val selected = settings.preferredQuality == value
                        CeruButton(
                            text = label,
                            variant = if (selected) CeruButtonVariant.Primary else CeruButtonVariant.Ghost,
                            onClick = { onSelectQuality(value) },
                            modifier = Modifier.focusable(
                                autoFocus = selected,
                                surfaceColor = Color.Transparent,
                                boxSize = 8.dp,
                            ),
                        )
                    }
                }
            }
        }

        item {
            SettingsCard(title = "字号", subtitle = "界面文字大小") {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    FONT_SCALES.forEach { (value, label) ->
                        val selected = settings.lyricFontScale == value
                        CeruButton(
                            text = label,
                            variant = if (selected) CeruButtonVariant.Primary else CeruButtonVariant.Ghost,
                            onClick = { onSelectFontScale(value) },
                            modifier = Modifier.focusable(
                                autoFocus = selected,
                                surfaceColor = Color.Transparent,
                                boxSize = 8.dp,
                            ),
                        )
                    }
                }
            }
        }

        item {
            SettingsCard(title = "播放", subtitle = "续播、换源与歌词控制") {
                SettingsToggleRow(
                    title = "记住播放位置",
                    subtitle = "开启后下次从上次进度继续播放",
                    checked = settings.autoResumeOnLaunch,
                    onToggle = { onToggleAutoResume(!settings.autoResumeOnLaunch) },
                )
                SettingsToggleRow(
                    title = "跨源自动换源",
                    subtitle = "开开源不可用时在可播音源间切换",
                    checked = settings.autoCrossSourceMatch,
                    onToggle = { onToggleCrossSource(!settings.autoCrossSourceMatch) },
                )
                SettingsToggleRow(
                    title = "中文歌词翻译",
                    subtitle = "外文歌词时显示中文翻译",
                    checked = settings.showTranslationLyrics,
                    onToggle = { onToggleTranslation(!settings.showTranslationLyrics) },
                )
            }
        }

        item {
            SettingsCard(title = "更新", subtitle = "版本检查") {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    CeruButton(
                        text = "检查更新",
                        onClick = onCheckUpdate,
                        modifier = Modifier.focusable(
                            autoFocus = false,
                            surfaceColor = Color.Transparent,
                            boxSize = 8.dp,
                        ),
                    )
                    // The second button appears only after a check finds an update. onCheckUpdate
                    // returns nothing, and the result arrives through a new updateState.
                    if (updateState.availableUpdate != null) {
                        CeruButton(
                            text = "查看新版本",
                            variant = CeruButtonVariant.Tonal,
                            onClick = onOpenUpdateDialog,
                            modifier = Modifier.focusable(
                                autoFocus = false,
                                surfaceColor = Color.Transparent,
                                boxSize = 8.dp,
                            ),
                        )
                    }
                }
                if (updateState.availableUpdate != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "发现新版本",
                        color = if (isCinema) palette.primary else CeruColors.textPrimary,
                        fontSize = 12.sp,
                    )
                }
            }
        }

        item {
            SettingsCard(title = "连接", subtitle = "局域网地址") {
                Text(
                    text = "局域网同步",
                    color = CeruColors.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = if (lanServerUrl.isNotBlank()) "手机访问：$lanServerUrl" else "端口 $port 启动中…",
                    color = if (isCinema) palette.primary else CeruColors.textSecondary,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "当前音质：" +
                        (QUALITY_OPTIONS.firstOrNull { it.first == settings.preferredQuality }?.second ?: settings.preferredQuality),
                    color = CeruColors.textSecondary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

@Composable
internal fun SettingsCard(
    title: String,
    subtitle: String,
    content: @Composable () -> Unit,
) {
    val isCinema = LocalVisualMode.current == VisualMode.CINEMA
    val palette = LocalDynamicPalette.current
    // Clip and border use the same 16dp radius, so the fill and outline line up. Padding comes
    // after the border, so the 18dp inset sits inside the outline. In cinema mode the fill is the
    // palette's dark ambient color at 72% alpha, and the outline is the primary color at 25%.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(
                if (isCinema) palette.ambientDark.copy(alpha = 0.72f) else CeruColors.surface,
            )
            .border(
                width = 1.dp,
                color = if (isCinema) palette.primary.copy(alpha = 0.25f) else CeruColors.borderSubtle,
                shape = RoundedCornerShape(16.dp),
            )
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        content = {
            Text(
                text = title,
                color = CeruColors.textPrimary,
                fontSize = 16.5.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = subtitle,
                color = CeruColors.textSecondary,
                fontSize = 12.5.sp,
            )
            Spacer(Modifier.height(12.dp))
            content()
        },
    )
}

/** A settings row: title and subtitle on the left, a switch on the right; OK toggles it. */
@Composable
internal fun SettingsToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onToggle: () -> Unit,
) {
    // The whole row is the focus and click target, so pressing OK anywhere on it calls onToggle.
    TvFocusableSurface(
        onClick = onToggle,
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        containerColor = Color.Transparent,
        focusedScale = 1.01f,
    ) { _ ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text take all the leftover width and pushes the switch to the
            // right edge. Long subtitles wrap instead of squeezing the switch.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = title, color = CeruColors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(text = subtitle, color = CeruColors.textSecondary, fontSize = 12.sp)
            }
            // A null onCheckedChange makes the Material3 Switch display-only. Clicks are handled
            // by the surrounding surface, and the switch does not become a second focus stop.
            Switch(
                checked = checked,
                onCheckedChange = null,
                colors = SwitchDefaults.colors(checkedTrackColor = CeruColors.accent),
            )
        }
    }
}

/**
 * The quality and font-size buttons use Primary for the selected option and Ghost for the rest.
 * The update button uses Tonal. CeruButton turns Primary into isPrimary and Tonal into selected,
 * and Ghost sets neither flag.
 */
internal enum class CeruButtonVariant { Primary, Ghost, Tonal }

/** A settings button: Primary is filled, Tonal is tinted as selected, Ghost is plain. */
@Composable
internal fun CeruButton(
    text: String,
    variant: CeruButtonVariant = CeruButtonVariant.Ghost,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The variant becomes two Boolean flags, and both are false for Ghost.
    TvPillButton(
        text = text,
        onClick = onClick,
        modifier = modifier,
        isPrimary = variant == CeruButtonVariant.Primary,
        selected = variant == CeruButtonVariant.Tonal,
    )
}

/**
 * Backs the button with surfaceColor in a boxSize-rounded shape; with autoFocus the button below
 * takes focus when it first appears.
 */
internal fun Modifier.focusable(autoFocus: Boolean, surfaceColor: Color, boxSize: Dp): Modifier = composed {
    // The requester is remembered per call site, so it survives recomposition and stays attached
    // to the same button.
    val requester = remember { FocusRequester() }
    // The effect runs when it enters composition: on first appearance with autoFocus true, or when
    // autoFocus changes to true. It is not repeated while autoFocus stays true. runCatching
    // swallows any exception from requestFocus, for example when the requester is not yet
    // attached, so a failed request leaves focus where it was.
    if (autoFocus) {
        LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    }
    // This modifier only adds a rounded background and attaches the requester. It does not make
    // the element focusable, so the element it is applied to must already accept focus for the
    // request to land.
    background(surfaceColor, RoundedCornerShape(boxSize)).focusRequester(requester)
}
