package com.talvetix.v2

/** Returns null for every item. */
object ItemsNullKey3 : (Any?) -> Nothing? {
    /**
     * The argument is never read, so no item gets its own value.
     */
    override fun invoke(n: Any?): Nothing? = null
}
