package com.ixbefen.tv.ui.screens

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Same index-to-item lookup as the key, feeding the content-type function.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
