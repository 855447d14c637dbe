/*
 * Chooses the camera pose, intrinsics and CPU image mapping paired with a depth frame. Raw depth
 * always uses the current frame. Full depth looks up the pose history at the depth timestamp and
 * otherwise falls back to current-frame values, marking the result unmatched. Whenever the current
 * pose is returned, it is copied rather than shared with the caller.
 */
package kr.co.sydavo.oriscene.fieldcapture

object DepthPosePolicy {
  fun resolve(
    acquisitionMode: DepthAcquisitionMode,
    depthTimestampNs: Long,
    frameTimestampNs: Long,
    currentPoseMatrix: FloatArray,
    currentIntrinsics: DepthCameraIntrinsics,
    currentMapping: DepthCpuImageMapping?,
    poseHistory: ArPoseHistory?,
  ): DepthPoseResolution {
    // A pose that isn't 16 floats throws IllegalArgumentException before the mode is considered.
    require(currentPoseMatrix.size == 16)
    return when (acquisitionMode) {
      // Raw depth always counts as matched, and its delta comes from absoluteTimestampDeltaNs over
      // the depth and frame timestamps.
      DepthAcquisitionMode.RAW_DEPTH -> {
        DepthPoseResolution(
          poseMatrix = currentPoseMatrix.copyOf(),
          poseTimestampNs = frameTimestampNs,
          intrinsics = currentIntrinsics,
          cpuImageMapping = currentMapping,
          matched = true,
          depthToPoseDeltaNs = absoluteTimestampDeltaNs(depthTimestampNs, frameTimestampNs),
          policy = DepthPoseMatchPolicy.RAW_CURRENT_FRAME,
          interpolated = false,
        )
      }

      DepthAcquisitionMode.FULL_DEPTH -> {
        val lookup = poseHistory?.lookup(depthTimestampNs)
        val matchedEntry = lookup?.entry
        // A lookup flagged matched but lacking an entry still falls back, and an entry without its
        // own mapping borrows the current one.
        if (lookup != null && lookup.matched && matchedEntry != null) {
          DepthPoseResolution(
            poseMatrix = matchedEntry.copyPoseMatrix(),
            poseTimestampNs = matchedEntry.timestampNs,
            intrinsics = matchedEntry.intrinsics,
            cpuImageMapping = matchedEntry.cpuImageMapping ?: currentMapping,
            matched = true,
            depthToPoseDeltaNs = lookup.deltaNs ?: 0L,
            policy = if (lookup.interpolated) {
              DepthPoseMatchPolicy.FULL_HISTORY_INTERPOLATED
            } else {
              DepthPoseMatchPolicy.FULL_HISTORY_MATCH
            },
            interpolated = lookup.interpolated,
          )
        } else {
          // A null history also lands here, and the lookup's delta is preferred when present.
          DepthPoseResolution(
            poseMatrix = currentPoseMatrix.copyOf(),
            poseTimestampNs = frameTimestampNs,
            intrinsics = currentIntrinsics,
            cpuImageMapping = currentMapping,
            matched = false,
            depthToPoseDeltaNs = lookup?.deltaNs ?: absoluteTimestampDeltaNs(depthTimestampNs, frameTimestampNs),
            policy = DepthPoseMatchPolicy.FULL_UNMATCHED_CURRENT_FALLBACK,
            interpolated = false,
          )
        }
      }
    }
  }
}
