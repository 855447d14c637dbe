/*
 * Upload error carrying a string code and a permanent flag; the worker fails on permanent errors
 * and retries otherwise.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal class BackgroundUploadException(
  val code: String,
  message: String,
  cause: Throwable? = null,
  val permanent: Boolean = false,
) : RuntimeException(message, cause)
