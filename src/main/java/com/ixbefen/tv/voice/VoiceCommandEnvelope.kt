package com.ixbefen.tv.voice

/** 每条语音命令都携带自增 id，消费时按 id 匹配清空。 */
data class VoiceCommandEnvelope(val id: Long, val command: VoiceCommand)
