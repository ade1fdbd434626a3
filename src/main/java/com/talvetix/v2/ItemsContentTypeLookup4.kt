/*
 * Gives the content type of the item at a list index.
 */
package com.talvetix.v2

class ItemsContentTypeLookup4(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
