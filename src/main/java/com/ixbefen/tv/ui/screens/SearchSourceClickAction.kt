/*
 * Holds a source id and passes it to the selection callback on each no-argument call.
 */
package com.ixbefen.tv.ui.screens

internal class SearchSourceClickAction(
    private val onSelectSource: (String) -> Unit,
    private val id: String,
) : Function0<Unit> {
    override fun invoke() {
        onSelectSource(id)
    }
}
