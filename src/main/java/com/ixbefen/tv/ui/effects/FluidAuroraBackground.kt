package com.ixbefen.tv.ui.effects

/**
 * Private data class, so it is visible only in this file, and equals and copy cover all six
 * fields.
 */
private data class BokehParticle(val xRatio: Float, val yOffset: Float, val speed: Float, val radiusDp: Float, val phase: Float, val colorSlot: Int)
