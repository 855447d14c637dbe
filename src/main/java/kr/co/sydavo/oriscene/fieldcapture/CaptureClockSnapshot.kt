/*
 * Groups one capture session's clock lifecycle, mappings, boundaries and finalization evidence
 * into a single immutable value that is compared field by field.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal data class CaptureClockSnapshot(
    val lifecycle: CaptureClockLifecycle,
    val sessionEpoch: Long,
    val initialRotationDegrees: Int,
    val segmentCount: Int,
    val mappings: List<CaptureClockMapping>,
    val boundaries: List<CaptureClockBoundary>,
    val finalization: CaptureFinalizationEvidence,
)
