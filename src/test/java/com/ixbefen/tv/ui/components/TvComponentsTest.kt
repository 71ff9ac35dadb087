/*
 * Compose UI tests, run under Robolectric, for the TV components: a QR code that must decode back
 * to its text, a song row whose three controls each reach their own callback, a focusable surface
 * that reports focus to its content and clicks on the centre key, and a pill button whose label
 * must fit the height its caller sets. The rule chain registers ComponentActivity with the shadow
 * package manager before the compose rule starts, because the compose rule launches that activity.
 */
package com.ixbefen.tv.ui.components

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.unit.dp
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import androidx.test.core.app.ApplicationProvider
import com.ixbefen.tv.data.model.SongItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TvComponentsTest {
    /**
     * Not annotated as a rule itself; the chain below wraps it, so it runs inside the activity
     * registration.
     */
    private val rule = createComposeRule()

    // createComposeRule hosts its content in a ComponentActivity, which the app's manifest does not declare.
    @get:Rule val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val app = ApplicationProvider.getApplicationContext<Application>()
                // This must happen before base.evaluate(), since the compose rule launches its
                // activity while evaluating.
                shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(rule)

    @Test fun qrCodeDecodesBackToItsText() {
        val url = "http://192.168.1.20:18960"
        // The composable is only checked for its content description; the decode below uses
        // qrCodeBitmap directly at the same pixel size.
        rule.setContent { QrCodeImage(url, size = 152.dp) }
        rule.onNodeWithContentDescription(url).assertExists()
        // Converts 152 dp to pixels with the test density; for example, a density of 2.0 gives 304
        // px.
        val sizePx = (152 * rule.density.density).toInt()
        val bitmap = qrCodeBitmap(url, sizePx)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // The pixels are ARGB ints, which RGBLuminanceSource turns into luminance. decode throws
        // when no code is found, which fails the test.
        assertEquals(url, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }

    @Test fun songRowShowsTheSongAndEachButtonReachesItsOwnCallback() {
        val calls = mutableListOf<String>()
        val song = SongItem(songmid = "1", source = "wy", name = "晴天", singer = "周杰伦", interval = "04:29")
        rule.setContent {
            TvSongRow(0, song, isActive = true, isFavorite = false, onPlay = { calls += "play" },
                onToggleFavorite = { calls += "fav" }, onAddToPlaylist = { calls += "add" })
        }
        rule.onNodeWithText("周杰伦").assertExists()
        // Clicking the title text must reach onPlay; the heart and add buttons are found by their
        // content descriptions.
        rule.onNodeWithText("晴天").performClick()
        rule.onNodeWithContentDescription("喜欢").performClick()
        rule.onNodeWithContentDescription("加入歌单").performClick()
        // The exact order shows that each click fired only its own callback, once.
        assertEquals(listOf("play", "fav", "add"), calls)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun focusableSurfaceTellsItsContentAndClicksOnOk() {
        var clicks = 0
        rule.setContent {
            // The content lambda receives the focus flag, so the shown text reveals whether the
            // surface believes it is focused.
            TvFocusableSurface(onClick = { clicks++ }, modifier = Modifier.testTag("surface")) { focused ->
                Text(if (focused) "focused" else "resting")
            }
        }
        rule.onNodeWithText("resting").assertExists()
        rule.onNodeWithTag("surface").requestFocus()
        rule.onNodeWithText("focused").assertExists()
        // DirectionCenter is the TV remote's OK key; pressing it must call onClick.
        rule.onNodeWithTag("surface").performKeyInput { pressKey(Key.DirectionCenter) }
        // runOnIdle waits for pending compose work, so the click has been handled before the count
        // is read.
        rule.runOnIdle { assertEquals(1, clicks) }
    }

    @Test fun pillShowsItsWholeLabelWithinTheHeightItsCallerGives() {
        // The caller forces a height of 28 dp; the label must fit inside it without clipping.
        rule.setContent { TvPillButton("华语", onClick = {}, modifier = Modifier.height(28.dp).testTag("pill")) }
        val pill = rule.onNodeWithTag("pill").fetchSemanticsNode().boundsInRoot
        val label = rule.onNodeWithText("华语", useUnmergedTree = true).fetchSemanticsNode()
        val layouts = mutableListOf<TextLayoutResult>()
        // The semantics action fills the list with the label's current text layout.
        label.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
        assertFalse(layouts.single().didOverflowHeight)
        val text = label.boundsInRoot
        // Besides lying within the pill, the label must be taller than half of it (more than 14 dp
        // of 28), so text squeezed to a sliver also fails.
        assertTrue("$text within $pill", text.top >= pill.top && text.bottom <= pill.bottom && text.height > pill.height / 2)
    }
}
