package com.ixbefen.tv.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape

// Recomposition callback: passes the captured arguments, the composer and the flags on to the lambda body in TvComponents.kt.
class TvComponentsLambda5(
    @JvmField val onClick: Function0<Unit>,
    @JvmField val modifier: Modifier,
    @JvmField val shape: Shape,
    @JvmField val containerColor: Long,
    @JvmField val contentColor: Long,
    @JvmField val enabled: Boolean,
    @JvmField val borderWidth: Float,
    @JvmField val focusedContainerColor: Long,
    @JvmField val focusedContentColor: Long,
    @JvmField val content: Function4<*, *, *, *, *>,
    @JvmField val changed: Int,
    @JvmField val defaults: Int
) : Function2<Composer, Int, Any?> {

    /**
     * Every call passes the same captured fields, including the stored changed and defaults
     * values. Only the composer and changedFlags differ between calls, so each recomposition
     * reruns the body with the original arguments.
     */
    override fun invoke(composer: Composer, changedFlags: Int): Any? =
        `$r8$lambda$U2sv_qUXqPZ6yfqt0nvUsP_gluU`(
            onClick, modifier, shape, containerColor, contentColor, enabled, borderWidth,
            focusedContainerColor, focusedContentColor, content, changed, defaults, composer, changedFlags
        )
}
