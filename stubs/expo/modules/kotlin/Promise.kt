// Stand-in for Expo's Promise: how an async function answers JavaScript, and the host's own promise,
// which keeps the answer until it is read.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

class HostPromise : Promise {
  private val settled = CountDownLatch(1)
  @Volatile var value: Any? = null
    private set
  @Volatile var error: CodedException? = null
    private set

  val isSettled: Boolean
    get() = settled.count == 0L

  override fun resolve(value: Any?) {
    if (isSettled) return
    this.value = value
    settled.countDown()
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (isSettled) return
    error = CodedException(code, message, cause)
    settled.countDown()
  }

  /** The resolved value; throws the rejection, or when nothing settles within the time. */
  fun await(timeoutMs: Long = 10_000): Any? {
    check(settled.await(timeoutMs, TimeUnit.MILLISECONDS)) { "Promise not settled in $timeoutMs ms" }
    error?.let { throw it }
    return value
  }
}
