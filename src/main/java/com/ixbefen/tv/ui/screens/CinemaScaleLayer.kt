/*
 * Scales a graphics layer uniformly by a shared Float state's current value.
 */
package com.ixbefen.tv.ui.screens

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin

class CinemaScaleLayer(private val cinemaScale: State<Float>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = cinemaScale.value
        graphicsLayer.scaleY = cinemaScale.value
        // The pivot is the left edge's vertical centre, so content grows rightward and equally up
        // and down.
        graphicsLayer.transformOrigin = TransformOrigin(0f, 0.5f)
    }
}
