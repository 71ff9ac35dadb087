/*
 * Hosts the Compose UI with a view model built from the shared app objects, passes voice-command
 * intents to VoiceCommandBus, and turns hardware media keys into player controller calls.
 */
package com.ixbefen.tv

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.ixbefen.tv.ui.CeruTvRoot
import com.ixbefen.tv.ui.MainViewModel
import com.ixbefen.tv.ui.theme.IxbeFenTvTheme
import com.ixbefen.tv.voice.VoiceCommandBus

class MainActivity : ComponentActivity() {
    /**
     * The factory casts application to IxbeFenTvApp, so this throws ClassCastException if the app
     * runs under a different Application class.
     */
    private val viewModel: MainViewModel by viewModels {
        MainViewModel.Factory(application as IxbeFenTvApp)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the launching intent is checked here; intents delivered to an already running
        // activity arrive through onNewIntent.
        handleIncomingVoiceIntent(intent)
        setContent {
            IxbeFenTvTheme {
                CeruTvRoot(viewModel)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent reads return this newest intent rather than the one that
        // launched the activity.
        setIntent(intent)
        handleIncomingVoiceIntent(intent)
    }

    private fun handleIncomingVoiceIntent(incoming: Intent) {
        // parseIntent returning null means the intent carries no voice command, and it is ignored.
        val command = VoiceCommandBus.parseIntent(incoming) ?: return
        VoiceCommandBus.emit(command)
    }

    /**
     * Returning true consumes the key. Play, Pause and Play/Pause all toggle, so Pause on paused
     * playback resumes it. Rewind and fast forward seek by 10,000 ms, which is 10 s back or
     * forward. Any other key goes to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val controller = (application as IxbeFenTvApp).playerController
        return when (keyCode) {
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                controller.togglePlayPause()
                true
            }

            KeyEvent.KEYCODE_MEDIA_NEXT -> {
                controller.next()
                true
            }

            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                controller.previous()
                true
            }

            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                controller.seekBy(-10_000L)
                true
            }

            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                controller.seekBy(10_000L)
                true
            }

            else -> super.onKeyDown(keyCode, event)
        }
    }
}
