package com.ixbefen.tv.ui

import com.ixbefen.tv.voice.VoiceCommand
import com.ixbefen.tv.voice.VoiceCommandBus
import com.ixbefen.tv.voice.VoiceCommandEnvelope
import kotlinx.coroutines.flow.FlowCollector

private class VoiceCommandCollector(private val model: MainViewModel) : FlowCollector<VoiceCommandEnvelope?> {
    override suspend fun emit(envelope: VoiceCommandEnvelope?) {
        // Null means there is nothing to handle.
        if (envelope == null) return
        // Consumed by id before dispatch, so it stays consumed even if the handler below throws.
        VoiceCommandBus.consume(envelope.id)
        when (val command = envelope.command) {
            is VoiceCommand.PlayOrSearch -> model.handleVoicePlayOrSearch(command.keyword, command.autoPlay, command.preferredSource)
            is VoiceCommand.Control -> model.handleVoiceControl(command.action)
        }
    }
}
