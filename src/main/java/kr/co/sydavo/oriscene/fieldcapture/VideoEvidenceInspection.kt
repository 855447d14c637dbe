/*
 * Holds the result of inspecting a recorded video and flattens it into a string-keyed map through
 * toMap. In that map, Long counters and timestamps become decimal strings, while Int, Boolean and
 * list fields pass through unchanged and the mode is written as its wire value.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class VideoEvidenceInspection(
    val ok: Boolean,
    val errorCode: String?,
    val sizeBytes: Long,
    val width: Int?,
    val height: Int?,
    val durationUs: Long?,
    val sampleCount: Long,
    val videoTrackMime: String?,
    val firstPtsUs: Long?,
    val lastPtsUs: Long?,
    val ptsRegressionCount: Long,
    val inspectionMode: VideoEvidenceInspectionMode,
    val sampledPositions: List<Double>,
    val sampledOkCount: Int,
    val midCaptureCorrupt: Boolean,
) {
    /**
     * A null durationUs, firstPtsUs or lastPtsUs maps to null because of the safe call, not to the
     * text "null". sizeBytes is the one Long left as a number.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "ok" to ok,
        "errorCode" to errorCode,
        "sizeBytes" to sizeBytes,
        "width" to width,
        "height" to height,
        "durationUs" to durationUs?.toString(),
        "sampleCount" to sampleCount.toString(),
        "videoTrackMime" to videoTrackMime,
        "firstPtsUs" to firstPtsUs?.toString(),
        "lastPtsUs" to lastPtsUs?.toString(),
        "ptsRegressionCount" to ptsRegressionCount.toString(),
        "inspectionMode" to inspectionMode.wireValue,
        "sampledPositions" to sampledPositions,
        "sampledOkCount" to sampledOkCount,
        "midCaptureCorrupt" to midCaptureCorrupt,
    )
}
