/*
 * A shared function that ignores its item and returns null.
 */
package com.talvetix.v2

private object NullItemLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
