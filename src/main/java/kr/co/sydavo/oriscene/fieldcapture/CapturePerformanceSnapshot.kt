/*
 * Holds the rates, mesh update time and memory figure that CapturePerformanceMonitor.snapshot
 * reports at one moment.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class CapturePerformanceSnapshot(
    val cameraFps: Double,
    val analysisFps: Double,
    val meshFps: Double,
    val meshUpdateMs: Double?,
    val memoryMb: Double
)
