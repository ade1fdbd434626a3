/*
 * Sorts thread summaries by lastTs, largest first.
 */
package com.talvetix.v2

internal class LastTsDescending :
    java.util.Comparator<BuddyThreadSummary> {
    /**
     * Arguments are swapped, so lastTs 200 sorts before 100.
     */
    override fun compare(
        a: BuddyThreadSummary,
        b: BuddyThreadSummary,
    ): Int = compareValues(b.lastTs, a.lastTs)
}
