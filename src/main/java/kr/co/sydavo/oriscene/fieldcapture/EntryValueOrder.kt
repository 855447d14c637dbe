/*
 * Orders map entries ascending by their nullable Comparable values; compareValues sorts null
 * values first.
 */
package kr.co.sydavo.oriscene.fieldcapture

import kotlin.comparisons.compareValues

private class EntryValueOrder : Comparator<Map.Entry<*, Comparable<*>?>> {
    override fun compare(a: Map.Entry<*, Comparable<*>?>, b: Map.Entry<*, Comparable<*>?>): Int {
        return compareValues(a.value, b.value)
    }
}
