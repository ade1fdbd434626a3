/*
 * Maps a list index to the key of that item.
 */
package com.talvetix.v2

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
