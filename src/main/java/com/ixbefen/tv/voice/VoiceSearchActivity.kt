/*
 * Every intent this activity receives is parsed and, when recognized, emitted on VoiceCommandBus
 * before MainActivity is started and this activity finishes.
 */
package com.ixbefen.tv.voice

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.ixbefen.tv.MainActivity

/**
 * 语音入口 Activity：解析启动 Intent 后立即转发到 MainActivity 并结束自身。
 */
class VoiceSearchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dispatchAndForward(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        dispatchAndForward(intent)
    }

    private fun dispatchAndForward(incoming: Intent?) {
        VoiceCommandBus.parseIntent(incoming)?.let { VoiceCommandBus.emit(it) }
        val launch = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward rather than
            // stacking another instance.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_CLEAR_TOP
                or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        startActivity(launch)
        finish()
    }
}
