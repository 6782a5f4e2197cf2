/*
 * Turns a per-item content-type function into one looked up by index in items.
 */
package com.welrivel.calux

internal class ItemContentTypeMapper(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
