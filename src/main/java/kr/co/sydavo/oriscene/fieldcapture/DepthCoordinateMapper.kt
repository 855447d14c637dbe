/*
 * Builds tables that give, for each depth-grid pixel center, the matching CPU image pixel, and
 * uses them to turn a depth sample into a world-space point. A table comes from identityMapping,
 * syntheticUvToImageMapping, snapshotMappingFromFrame (via ARCore's transformCoordinates2d) or
 * resolveMapping. Per sample, DepthCpuImageMapping interpolates the image pixel, a pinhole
 * unprojection with the intrinsics gives a camera-space point, and transformCameraToWorld applies
 * the pose. The object holds no state, so calls can be made in any order once a mapping exists.
 */
package kr.co.sydavo.oriscene.fieldcapture

import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Depth 픽셀 좌표를 이미지 픽셀 좌표로 매핑하고, Pinhole 모델로 **Camera-space**로 역투영한 뒤,
 * 카메라 pose 행렬로 World-space로 변환한다.
 */
object DepthCoordinateMapper {

    /**
     * Depth 버퍼가 **카메라 이미지 픽셀격자와 1:1(같은 크기)**일 때만 사용하는 항등 매핑이다.
     */
    fun identityMapping(depthWidth: Int, depthHeight: Int): DepthCpuImageMapping {
        // Interleaved (x, y) pairs in row-major order, two floats per depth cell.
        val xy = FloatArray(depthWidth * depthHeight * 2)
        var offset = 0
        for (y in 0 until depthHeight) {
            for (x in 0 until depthWidth) {
                // Pixel (0,0) maps to (0.5, 0.5), matching the i+0.5 center convention that
                // imagePixelAtDepthPixel expects.
                xy[offset++] = x + 0.5f
                xy[offset++] = y + 0.5f
            }
        }
        return DepthCpuImageMapping(depthWidth, depthHeight, xy)
    }

    /** Depth 픽셀 중심 UV를 이미지 크기에 그대로 비례시켜 만든 근사 매핑. */
    fun syntheticUvToImageMapping(
        depthWidth: Int,
        depthHeight: Int,
        imageWidth: Int,
        imageHeight: Int,
    ): DepthCpuImageMapping {
        require(depthWidth > 0 && depthHeight > 0)
        require(imageWidth > 0 && imageHeight > 0)
        val xy = FloatArray(depthWidth * depthHeight * 2)
        var offset = 0
        for (y in 0 until depthHeight) {
            for (x in 0 until depthWidth) {
                // The result is scale only, with no offset or rotation. Example: depth 160x120 and
                // image 640x480 give x=0 → u=0.003125 → imgX=2.0, and x=159 → 638.0.
                val u = (x + 0.5f) / depthWidth
                val v = (y + 0.5f) / depthHeight
                val imgX = u * imageWidth
                val imgY = v * imageHeight
                xy[offset++] = imgX
                xy[offset++] = imgY
            }
        }
        return DepthCpuImageMapping(depthWidth, depthHeight, xy)
    }

    /**
     * Depth 격자 픽셀 중심 UV([Coordinates2d.TEXTURE_NORMALIZED]) → CPU 이미지 픽셀([Coordinates2d.IMAGE_PIXELS]).
     * 크기가 잘못되었거나 변환에 실패하면 null.
     */
    fun snapshotMappingFromFrame(
        frame: Frame,
        depthWidth: Int,
        depthHeight: Int,
    ): DepthCpuImageMapping? {
        if (depthWidth <= 0 || depthHeight <= 0) return null
        val cellCount = depthWidth * depthHeight
        return try {
            // Both buffers are direct, native-order float buffers holding cellCount interleaved UV
            // or pixel pairs.
            val src = floatBuffer(cellCount * 2)
            val dst = floatBuffer(cellCount * 2)
            var i = 0
            for (y in 0 until depthHeight) {
                for (x in 0 until depthWidth) {
                    val uvX = (x.toFloat() + 0.5f) / depthWidth.toFloat()
                    val uvY = (y.toFloat() + 0.5f) / depthHeight.toFloat()
                    // Absolute puts do not move the buffer position, so src is still at 0; rewind
                    // makes that explicit before ARCore reads it.
                    src.put(i++, uvX)
                    src.put(i++, uvY)
                }
            }
            src.rewind()
            dst.rewind()
            frame.transformCoordinates2d(
                Coordinates2d.TEXTURE_NORMALIZED,
                src,
                Coordinates2d.IMAGE_PIXELS,
                dst,
            )
            // The bulk get below is relative, so dst must be at position 0 to copy every pair from
            // the start.
            dst.rewind()
            val pixelXy = FloatArray(cellCount * 2)
            dst.get(pixelXy)
            DepthCpuImageMapping(depthWidth, depthHeight, pixelXy)
        } catch (_: Exception) {
            null
        }
    }

    /** [provided] 가 있으면 [depthWidth]x[depthHeight] 와 정합성을 검사한 뒤 그대로 쓴다. */
    fun resolveMapping(
        depthWidth: Int,
        depthHeight: Int,
        intrinsics: DepthCameraIntrinsics,
        provided: DepthCpuImageMapping?,
    ): DepthCpuImageMapping? {
        if (provided != null) {
            // A provided mapping with the wrong grid size throws IllegalArgumentException instead
            // of returning null.
            require(provided.depthWidth == depthWidth && provided.depthHeight == depthHeight)
            return provided
        }
        // Without a provided mapping, only a depth grid the same size as the intrinsics image gets
        // the identity mapping; any other size returns null.
        if (depthWidth != intrinsics.imageWidth || depthHeight != intrinsics.imageHeight) {
            return null
        }
        return identityMapping(depthWidth, depthHeight)
    }

    /**
     * @param imageX 이미지 픽셀 x ([Coordinates2d.IMAGE_PIXELS])
     * @param depthMeters 해당 픽셀의 깊이(미터), 양수
     * @param intrinsics 해당 좌표를 만든 이미지와 같은 스케일의 intrinsic이어야 한다.
     */
    fun unprojectImagePixelToCamera(
        imageX: Float,
        imageY: Float,
        depthMeters: Float,
        intrinsics: DepthCameraIntrinsics,
    ): FloatArray {
        require(depthMeters > 0f && depthMeters.isFinite())
        require(intrinsics.focalLengthX > 0f && intrinsics.focalLengthY > 0f)
        // Pinhole back-projection. Example: imageX=420, principal x 320, fx=500 and depth 2 m give
        // (100/500)*2 = 0.4 m.
        val cx =
            (imageX - intrinsics.principalPointX) / intrinsics.focalLengthX * depthMeters
        val cy =
            -(imageY - intrinsics.principalPointY) / intrinsics.focalLengthY * depthMeters
        val cz = -depthMeters
        return floatArrayOf(cx, cy, cz)
    }

    /**
     * 컬럼 우선 4x4 카메라 pose 행렬을 적용한다. `out[outOffset .. +2]`에 월드 XYZ 기록.
     */
    fun transformCameraToWorld(
        cameraPoseMatrix: FloatArray,
        cx: Float,
        cy: Float,
        cz: Float,
        out: FloatArray,
        outOffset: Int,
    ) {
        require(cameraPoseMatrix.size == 16)
        // Column-major indexing puts element (row r, column c) at c*4+r, so 12, 13 and 14 are the
        // translation; w is taken as 1 and the bottom row is not read.
        out[outOffset] =
            cameraPoseMatrix[0] * cx + cameraPoseMatrix[4] * cy + cameraPoseMatrix[8] * cz +
                cameraPoseMatrix[12]
        out[outOffset + 1] =
            cameraPoseMatrix[1] * cx + cameraPoseMatrix[5] * cy + cameraPoseMatrix[9] * cz +
                cameraPoseMatrix[13]
        out[outOffset + 2] =
            cameraPoseMatrix[2] * cx + cameraPoseMatrix[6] * cy + cameraPoseMatrix[10] * cz +
                cameraPoseMatrix[14]
    }

    /**
     * 고속 루프용: 힙 할당 없이 깊이 픽셀 (dx,dy) + 깊이(미터) → 월드 좌표를 [out]에 기록한다.
     */
    fun worldPointFromDepthPixelNoAlloc(
        depthX: Float,
        depthY: Float,
        depthMeters: Float,
        mapping: DepthCpuImageMapping,
        intrinsics: DepthCameraIntrinsics,
        cameraPoseMatrix: FloatArray,
        imageScratch: FloatArray,
        out: FloatArray,
        outOffset: Int,
    ) {
        require(depthMeters > 0f && depthMeters.isFinite())
        require(imageScratch.size >= 2)
        // The scratch array receives the interpolated image pixel, so no FloatArray is allocated
        // per call.
        mapping.imagePixelAtDepthPixel(depthX, depthY, imageScratch, 0)
        val ix = imageScratch[0]
        val iy = imageScratch[1]
        // Same arithmetic as unprojectImagePixelToCamera, inlined so that no temporary array is
        // created.
        val cx = (ix - intrinsics.principalPointX) / intrinsics.focalLengthX * depthMeters
        val cy = -(iy - intrinsics.principalPointY) / intrinsics.focalLengthY * depthMeters
        val cz = -depthMeters
        transformCameraToWorld(cameraPoseMatrix, cx, cy, cz, out, outOffset)
    }

    /**
     * 깊이 픽셀 (dx,dy) + 깊이(미터) → 이미지 픽셀 → 카메라 좌표 → 월드 좌표를 [out]에 기록한다.
     */
    fun worldPointFromDepthPixel(
        depthX: Float,
        depthY: Float,
        depthMeters: Float,
        mapping: DepthCpuImageMapping,
        intrinsics: DepthCameraIntrinsics,
        cameraPoseMatrix: FloatArray,
        out: FloatArray,
        outOffset: Int,
    ) {
        // Allocates two small arrays per call, one here and one in the unprojection;
        // worldPointFromDepthPixelNoAlloc avoids both.
        val img = mapping.imagePixelAtDepthPixel(depthX, depthY)
        val camXyz = unprojectImagePixelToCamera(img[0], img[1], depthMeters, intrinsics)
        transformCameraToWorld(
            cameraPoseMatrix,
            camXyz[0],
            camXyz[1],
            camXyz[2],
            out,
            outOffset,
        )
    }

    /**
     * 격자 중앙에서 한 텍셀 이동할 때의 이미지 픽셀 이동량으로 나눠, Depth 격자 단위의 초점거리 (fx, fy)를 추정한다.
     */
    fun depthPixelFocalEstimate(
        mapping: DepthCpuImageMapping,
        intrinsics: DepthCameraIntrinsics,
        depthWidth: Int,
        depthHeight: Int,
    ): FloatArray {
        // x0 is kept at most width-2 so the neighbor x0+1 is still inside the grid. With width 1,
        // x0 is 0 and the neighbor clamps back to column 0.
        val x0 = (depthWidth / 2).coerceIn(0, (depthWidth - 2).coerceAtLeast(0))
        val y0 = (depthHeight / 2).coerceIn(0, (depthHeight - 2).coerceAtLeast(0))
        val a = mapping.imagePixelAtDepthPixel(x0 + 0.5f, y0 + 0.5f)
        val b = mapping.imagePixelAtDepthPixel(x0 + 1 + 0.5f, y0 + 0.5f)
        val c = mapping.imagePixelAtDepthPixel(x0 + 0.5f, y0 + 1 + 0.5f)
        // The 1e-4 floor avoids division by zero when neighboring cells map to the same image
        // pixel. Example: 160 depth columns over 640 image pixels give a = 322, b = 326 and dxImg
        // = 4, so fx = 500 becomes 125.
        val dxImg = kotlin.math.abs(b[0] - a[0]).coerceAtLeast(1e-4f)
        val dyImg = kotlin.math.abs(c[1] - a[1]).coerceAtLeast(1e-4f)
        return floatArrayOf(
            intrinsics.focalLengthX / dxImg,
            intrinsics.focalLengthY / dyImg,
        )
    }

    /**
     * Capacity is counted in floats; the backing byte buffer is capacity * 4 bytes in native byte
     * order.
     */
    private fun floatBuffer(capacity: Int): FloatBuffer =
        ByteBuffer
            .allocateDirect(capacity * Float.SIZE_BYTES)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
}
