/*
 * Turns a quick geometry input into a result by looking up a prebuilt mesh builder keyed by the
 * input's grid rows and columns, then running that builder on the input's depth, intrinsics, pose
 * and confidence data. Every returned result carries the same descriptor, and failures become a
 * null frame plus an error code rather than a thrown exception.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal class ArCoreDepthQuickGeometryProvider(
    private val builders: Map<QuickGeometryResolution, LiveDepthMeshBuilder>,
) {
    val descriptor: QuickGeometryProviderDescriptor = ARCORE_DEPTH_QUICK_GEOMETRY_DESCRIPTOR
    fun generate(input: QuickGeometryInput): QuickGeometryResult {
        // Builders exist only for preconfigured resolutions, so a grid size missing from the map
        // ends here without touching the depth data.
        val builder = builders[QuickGeometryResolution(input.gridRows, input.gridColumns)]
            ?: return QuickGeometryResult(
                descriptor = descriptor,
                frame = null,
                errorCode = "QUICK_GEOMETRY_RESOLUTION_UNSUPPORTED",
            )
        return try {
            QuickGeometryResult(
                descriptor = descriptor,
                frame = builder.build(
                    depthMillimeters = input.depthMillimeters,
                    depthWidth = input.depthWidth,
                    depthHeight = input.depthHeight,
                    intrinsics = input.intrinsics,
                    cameraPoseMatrix = input.cameraPoseMatrix,
                    confidence = input.confidence,
                ),
            )
        } catch (_: IllegalArgumentException) {
            // Only IllegalArgumentException from the builder is mapped to this code; any other
            // exception propagates to the caller.
            QuickGeometryResult(
                descriptor = descriptor,
                frame = null,
                errorCode = "QUICK_GEOMETRY_INPUT_INVALID",
            )
        }
    }
}
