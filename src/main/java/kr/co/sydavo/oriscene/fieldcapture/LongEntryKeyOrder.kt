/*
 * Orders map entries by their Long keys ascending and ignores the values entirely.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.comparisons.compareValues

private class LongEntryKeyOrder : Comparator<Map.Entry<Long, *>> {
    override fun compare(a: Map.Entry<Long, *>, b: Map.Entry<Long, *>): Int {
        return compareValues(a.key, b.key)
    }
}
