/*
 * Wraps JNI entry points from two native libraries, which load once when the object is first used.
 * A load error is caught and kept, so isAvailable and unavailableReason report it instead of
 * throwing. nativeCreate flattens a NativeRevealConfiguration into primitive arguments and returns
 * a Long handle, which the other external calls take as their first argument.
 * packNativeRevealVoxels turns snapshot voxels into parallel primitive arrays for nativeProcess.
 * nativeCode turns a display rotation into an integer for the same call.
 */
package kr.co.sydavo.oriscene.fieldcapture

object NativeRevealBridge {
    /**
     * True only when both loadLibrary calls succeeded; check it before any external call, since
     * calling one whose library did not load throws UnsatisfiedLinkError.
     */
    val isAvailable: Boolean
    get() = loadFailure == null
    /**
     * Null when loaded; otherwise the error's message, or its class simple name when the message
     * is null.
     */
    val unavailableReason: String?
        get() = loadFailure?.let { it.message ?: it.javaClass.simpleName }

    external fun nativeVersion(): String
    /**
     * Named arguments keep each field in its slot. JNI binds the private overload by name and
     * signature, so changing a parameter type, count or order needs a matching change on the
     * native side.
     */
    fun nativeCreate(configuration: NativeRevealConfiguration): Long = nativeCreate(
        minimumObservationCount = configuration.minimumObservationCount,
        minimumViewDirectionBins = configuration.minimumViewDirectionBins,
        minimumViewAngleDegrees = configuration.minimumViewAngleDegrees,
        minimumCameraBaselineMeters = configuration.minimumCameraBaselineMeters,
        maximumPositionResidualMeters = configuration.maximumPositionResidualMeters,
        maximumPositionVarianceSquareMeters =
            configuration.maximumPositionVarianceSquareMeters,
        minimumNormalConsistency = configuration.minimumNormalConsistency,
        parentVoxelSizeMeters = configuration.parentVoxelSizeMeters,
        persistentFineCellSizeMeters =
            configuration.persistentFineCellSizeMeters,
        maximumRememberedFineCells = configuration.maximumRememberedFineCells,
        downsampleFactor = configuration.downsampleFactor,
        maximumMaskPixels = configuration.maximumMaskPixels,
        sampleRadiusScreenPixels = configuration.sampleRadiusScreenPixels,
        closingRadiusScreenPixels = configuration.closingRadiusScreenPixels,
        featherRadiusScreenPixels = configuration.featherRadiusScreenPixels
    )

    private external fun nativeCreate(
        minimumObservationCount: Int,
        minimumViewDirectionBins: Int,
        minimumViewAngleDegrees: Double,
        minimumCameraBaselineMeters: Double,
        maximumPositionResidualMeters: Double,
        maximumPositionVarianceSquareMeters: Double,
        minimumNormalConsistency: Double,
        parentVoxelSizeMeters: Float,
        persistentFineCellSizeMeters: Float,
        maximumRememberedFineCells: Int,
        downsampleFactor: Int,
        maximumMaskPixels: Int,
        sampleRadiusScreenPixels: Float,
        closingRadiusScreenPixels: Float,
        featherRadiusScreenPixels: Float
    ): Long
    external fun nativeDestroy(handle: Long)
    external fun nativeClear(handle: Long)
    external fun nativeMaxMaskPixels(handle: Long): Int
    /**
     * The voxel arrays are meant to come from packNativeRevealVoxels and displayRotation from
     * nativeCode; the Int result is compared against the STATUS_ constants.
     */
    external fun nativeProcess(
        handle: Long,
        viewportWidth: Int,
        viewportHeight: Int,
        viewMatrix: FloatArray,
        projectionMatrix: FloatArray,
        displayRotation: Int,
        trackingValid: Boolean,
        poseValid: Boolean,
        fineSurfaceCurrentEpoch: Boolean,
        worldOriginEpoch: Long,
        voxelKeys: IntArray,
        voxelMeans: FloatArray,
        voxelObservations: IntArray,
        voxelViewBins: IntArray,
        voxelMetrics: DoubleArray,
        fineSurfacePoints: FloatArray,
        outputPixels: ByteArray,
        outputMeta: IntArray
    ): Int
    const val STATUS_OK = 0
    const val STATUS_INVALID_ARGUMENT = -1
    const val STATUS_INSUFFICIENT_BUFFER = -2
    const val STATUS_INTERNAL_ERROR = -3
    /**
     * Metrics per voxel, as packed by packNativeRevealVoxels.
     */
    const val VOXEL_METRIC_STRIDE = 5
    /**
     * One more than the last META_ index (14), so an outputMeta array of this size has a slot for
     * every index from 0 to 14.
     */
    const val OUTPUT_META_COUNT = 15
    const val META_WIDTH = 0
    const val META_HEIGHT = 1
    const val META_VALID = 2
    const val META_PROJECTED_REGION_COUNT = 3
    const val META_OPEN_PIXEL_COUNT = 4
    const val META_CORE_PIXEL_COUNT = 5
    const val META_READY_VOXEL_COUNT = 6
    const val META_NEWLY_OPENED_VOXEL_COUNT = 7
    const val META_OPENED_VOXEL_COUNT = 8
    const val META_CURRENT_ELIGIBLE_FINE_POINT_COUNT = 9
    const val META_ADDED_PERSISTENT_FINE_POINT_COUNT = 10
    const val META_ELIGIBLE_FINE_POINT_COUNT = 11
    const val META_PERSISTENT_FINE_SATURATED = 12
    const val META_REQUIRED_PIXEL_COUNT = 13
    const val META_PIXELS_WRITTEN = 14

    // Null once both native libraries are loaded, otherwise the load error.
    private val loadFailure: Throwable? = try {
        // Catching Throwable, not Exception, keeps UnsatisfiedLinkError, so the object still
        // initializes with isAvailable false; if the first load fails, the second is never tried.
        System.loadLibrary("oriscene_coverage")
        System.loadLibrary("oriscene_field_capture_jni")
        null
    } catch (error: Throwable) {
        error
    }
}

/**
 * Voxel i fills keys and means at 3i to 3i+2, observations and viewBins at i, and metrics at 5i to
 * 5i+4; voxel 2 writes keys[6..8] and metrics[10..14]. An empty snapshot gives zero-length arrays.
 */
fun packNativeRevealVoxels(snapshot: WorldEvidenceSnapshot): NativeRevealVoxelArrays {
    val count = snapshot.voxels.size
    val keys = IntArray(count * 3)
    val means = FloatArray(count * 3)
    val observations = IntArray(count)
    val viewBins = IntArray(count)
    val metrics = DoubleArray(count * NativeRevealBridge.VOXEL_METRIC_STRIDE)
    for (i in snapshot.voxels.indices) {
        val voxel = snapshot.voxels[i]
        keys[i * 3] = voxel.key.x
        keys[i * 3 + 1] = voxel.key.y
        keys[i * 3 + 2] = voxel.key.z
        means[i * 3] = voxel.meanPosition.x
        means[i * 3 + 1] = voxel.meanPosition.y
        means[i * 3 + 2] = voxel.meanPosition.z
        observations[i] = voxel.observationCount
        viewBins[i] = voxel.viewDirectionBinCount
        // The five metrics follow the same order as the matching thresholds in nativeCreate: view
        // angle, baseline, residual, variance, normal consistency.
        val metricOffset = i * NativeRevealBridge.VOXEL_METRIC_STRIDE
        metrics[metricOffset] = voxel.maximumViewAngleDegrees
        metrics[metricOffset + 1] = voxel.maximumCameraBaselineMeters
        metrics[metricOffset + 2] = voxel.positionResidualRmsMeters
        metrics[metricOffset + 3] = voxel.positionVarianceSquareMeters
        metrics[metricOffset + 4] = voxel.normalConsistency
    }
    return NativeRevealVoxelArrays(keys, means, observations, viewBins, metrics)
}

/**
 * Maps each rotation to its quarter-turn count, 0 to 3; the when has no else, so adding an enum
 * constant breaks compilation until it is mapped here.
 */
internal fun CoverageDisplayRotation.nativeCode(): Int = when (this) {
    CoverageDisplayRotation.ROTATION_0 -> 0
    CoverageDisplayRotation.ROTATION_90 -> 1
    CoverageDisplayRotation.ROTATION_180 -> 2
    CoverageDisplayRotation.ROTATION_270 -> 3
}
