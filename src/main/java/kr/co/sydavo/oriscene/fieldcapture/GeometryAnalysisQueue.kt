/*
 * Holds at most one or two pending geometry jobs under a single lock. offer evicts the oldest jobs
 * to make room and counts each eviction, and poll takes the oldest job.
 */
package kr.co.sydavo.oriscene.fieldcapture

class GeometryAnalysisQueue(private val capacity: Int = 2) {
  @Volatile
  var droppedJobCount: Long = 0
    private set

  private val lock = Any()
  private val queue = ArrayDeque<GeometryAnalysisJob>(capacity)

  init {
    require(capacity in 1..2) { "Geometry analysis queue capacity must be 1 or 2" }
  }

  fun offer(job: GeometryAnalysisJob): Boolean = synchronized(lock) {
    // This is a loop rather than a check, so offer always accepts the new job. With capacity 2 and
    // two jobs queued, the first job is dropped.
    while (queue.size >= capacity) {
      queue.removeFirst()
      droppedJobCount += 1
    }
    queue.addLast(job)
    true
  }

  fun poll(): GeometryAnalysisJob? = synchronized(lock) {
    if (queue.isEmpty()) null else queue.removeFirst()
  }

  fun size(): Int = synchronized(lock) { queue.size }

  fun clear() { synchronized(lock) { queue.clear() } }
}
