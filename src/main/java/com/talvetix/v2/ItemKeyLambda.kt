/*
 * Turns a key function over items into a lookup by index.
 */
package com.talvetix.v2

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<BuddyMessageItem>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
