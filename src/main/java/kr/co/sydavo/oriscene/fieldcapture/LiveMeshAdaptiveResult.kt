/*
 * Holds the output of LiveMeshAdaptivePolicy.evaluate: the adjusted display options, the upload
 * mode, the pressure level and the rendering limits.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class LiveMeshAdaptiveResult(
    val effectiveOptions: LiveMeshDisplayOptions,
    val gpuUploadMode: CapturePerformanceMode,
    val strideMultiplier: Int,
    val pressureLevel: LiveMeshPressureLevel,
    val thinLinesPreferred: Boolean,
    val maxExpandedEdges: Int,
    val adaptiveSparseStatus: Boolean,
)
