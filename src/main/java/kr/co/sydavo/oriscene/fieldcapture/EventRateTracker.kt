package kr.co.sydavo.oriscene.fieldcapture

/** Rolling rate: the events recorded within the one second up to nowNs, so events per second. */
class EventRateTracker {
    private val timestampsNs = ArrayDeque<Long>()

    fun record(nowNs: Long) {
        timestampsNs.addLast(nowNs)
        dropOlderThanWindow(nowNs)
    }

    fun rate(nowNs: Long): Double {
        dropOlderThanWindow(nowNs)
        return timestampsNs.size.toDouble()
    }

    fun reset() {
        timestampsNs.clear()
    }

    private fun dropOlderThanWindow(nowNs: Long) {
        while (timestampsNs.isNotEmpty() && timestampsNs.first() <= nowNs - 1_000_000_000L) timestampsNs.removeFirst()
    }
}
