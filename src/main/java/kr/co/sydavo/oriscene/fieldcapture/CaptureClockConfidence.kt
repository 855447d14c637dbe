/*
 * Four capture clock confidence levels, declared in order from NONE to HIGH.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal enum class CaptureClockConfidence {
  NONE,
  LOW,
  MEDIUM,
  HIGH,
}
