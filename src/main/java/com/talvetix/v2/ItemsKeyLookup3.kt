/*
 * Gives the key that the key function returns for the item at an index.
 */
package com.talvetix.v2

class ItemsKeyLookup3(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
