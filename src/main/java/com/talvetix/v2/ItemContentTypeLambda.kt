/*
 * Turns a content-type function over items into a lookup by index.
 */
package com.talvetix.v2

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<BuddyMessageItem>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
