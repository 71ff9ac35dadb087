/*
 * A one-argument function that ignores its item and returns null.
 */
package com.ixbefen.tv.ui.screens

import kotlin.jvm.internal.Lambda

internal object InstalledPluginKeyDefault : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
