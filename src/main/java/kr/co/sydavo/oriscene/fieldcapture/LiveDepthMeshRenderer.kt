/*
 * Draws the live depth mesh over the camera view with OpenGL ES 2.0, as thick wireframe lines,
 * thin GL lines or points, and can hide fragments behind the ARCore scene depth. update() takes a
 * LiveDepthMeshSnapshot and either uploads flat arrays into a fixed set of legacy buffers, or
 * keeps per-tile GPU buffers keyed by tile coordinate when the snapshot asks for incremental or
 * full tile updates. draw() sets the uniforms and chooses between GPU depth occlusion in the
 * shader and CPU soft-occlusion filtering of line vertices. It then expands deduplicated edges
 * into triangles, reusing the last expansion while its inputs stay the same. All GL work needs
 * onSurfaceCreated() first and a current context. abandonContext() forgets GL names after context
 * loss, while release() deletes them first.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.opengl.GLES20
import android.opengl.Matrix
import android.os.SystemClock
import android.util.Log
import com.google.ar.core.Frame
import java.nio.ByteBuffer
import java.nio.ByteOrder

const val LIVE_MESH_LINE_PRIMITIVE_NAME = "GL_TRIANGLES"

const val LIVE_MESH_FACE_FILL_ENABLED = false

/**
 * This constant is 100 ms expressed in nanoseconds.
 */
const val LIVE_MESH_THICK_CACHE_REBUILD_INTERVAL_NS = 100_000_000L

private const val TAG_MESH = "ORISCENE_MESH"

/**
 * Sets the minimum gap between two log lines for the same repeated hide reason; see logHideReason.
 */
private const val MESH_HIDE_LOG_INTERVAL_MS = 2_000L

/**
 * The mesh counts as drawable only when accepted triangles and wire vertices are both non-zero, or
 * when rejected edges are enabled and present. Example: 10 triangles with 0 wire vertices is not
 * drawable unless the rejected-edge condition holds.
 */
internal fun hasRenderableLiveMesh(
    acceptedTriangleCount: Int,
    wireframeLineVertexCount: Int,
    rejectedLineVertexCount: Int = 0,
    renderRejectedEdges: Boolean = false
): Boolean =
    (acceptedTriangleCount > 0 && wireframeLineVertexCount > 0) ||
        (renderRejectedEdges && rejectedLineVertexCount > 0)

internal class LiveDepthMeshRenderer {
    companion object {
        private const val DRAW_LIVE_MESH_FACE_FILL = false

        /**
         * Computes the clip position and scales the vertex colour by uQualityStyle, and the alpha
         * by uAlphaScale as well. It passes eye-space depth (-eye.z, positive in front of the
         * camera) and NDC xy to the fragment stage. The divide uses |w| clamped to at least 1e-5,
         * so w = 0 does not divide by zero.
         */
        private const val VERTEX_SHADER = """
      uniform mat4 uModelViewProjection;
      uniform mat4 uViewMatrix;
      uniform float uAlphaScale;
      uniform vec4 uQualityStyle;
      uniform float uPointSize;
      attribute vec3 aPosition;
      attribute vec4 aColor;
      varying vec4 vColor;
      varying float vMeshDepth;
      varying vec2 vNdc;
      void main() {
        vec4 clip = uModelViewProjection * vec4(aPosition, 1.0);
        gl_Position = clip;
        gl_PointSize = uPointSize;
        vColor = vec4(
          aColor.rgb * uQualityStyle.rgb,
          aColor.a * uAlphaScale * uQualityStyle.a
        );
        vec4 eye = uViewMatrix * vec4(aPosition, 1.0);
        vMeshDepth = -eye.z;
        vNdc = clip.xy / max(abs(clip.w), 1e-5);
      }
    """

        /**
         * Builds the scene depth in millimetres from the texture as a×255×256 + r×255 and discards
         * fragments farther away than that depth plus a tolerance. Example: at 2 m, with a
         * relative tolerance of 0.03 and a minimum of 0.015, the tolerance is max(0.015, 0.06) =
         * 0.06 m, so mesh beyond 2.06 m is hidden. Scene depths under 5 cm never discard.
         */
        private const val FRAGMENT_SHADER = """
      precision mediump float;
      varying vec4 vColor;
      varying float vMeshDepth;
      varying vec2 vNdc;
      uniform sampler2D uSceneDepth;
      uniform mat3 uDepthUvTransform;
      uniform float uOcclusionEnabled;
      uniform float uDepthTextureValid;
      uniform float uMinTolMeters;
      uniform float uRelativeTol;
      void main() {
        if (uOcclusionEnabled > 0.5 && uDepthTextureValid > 0.5) {
          vec3 depthUvH = uDepthUvTransform * vec3(vNdc, 1.0);
          vec2 depthUv = clamp(depthUvH.xy, 0.0, 1.0);
          vec4 encodedDepth = texture2D(uSceneDepth, depthUv);
          float depthMm = encodedDepth.a * 255.0 * 256.0 + encodedDepth.r * 255.0;
          float zReal = depthMm / 1000.0;
          if (zReal >= 0.05) {
            float tol = max(uMinTolMeters, zReal * uRelativeTol);
            if (vMeshDepth > zReal + tol) {
              discard;
            }
          }
        }
        gl_FragColor = vColor;
      }
    """

        /**
         * This fallback shader pair has no depth uniforms. When the occlusion program fails to
         * build, their locations stay -1, draw() checks each one before use, and occlusion never
         * activates.
         */
        private const val VERTEX_SHADER_SIMPLE = """
      uniform mat4 uModelViewProjection;
      uniform float uAlphaScale;
      uniform vec4 uQualityStyle;
      uniform float uPointSize;
      attribute vec3 aPosition;
      attribute vec4 aColor;
      varying vec4 vColor;
      void main() {
        gl_Position = uModelViewProjection * vec4(aPosition, 1.0);
        gl_PointSize = uPointSize;
        vColor = vec4(
          aColor.rgb * uQualityStyle.rgb,
          aColor.a * uAlphaScale * uQualityStyle.a
        );
      }
    """

        private const val FRAGMENT_SHADER_SIMPLE = """
      precision mediump float;
      varying vec4 vColor;
      void main() {
        gl_FragColor = vColor;
      }
    """
    }

    // Holds the GPU state of one tile: a buffer for plain lines, a buffer for expanded thick
    // geometry, a CPU copy of the line vertices for occlusion, node drawing and re-expansion, the
    // precomputed deduplicated edges, and the anchor matrix used for visibility tests.
    // tileGeneration rises on each upload, so the tile's thick cache misses once new data arrives.
    private data class TileGpuBuffer(
        val wireframeBuffer: Int,
        val thickBuffer: Int,
        val wireframeLineVertexCount: Int,
        val triangleCount: Int,
        val scratch: ByteBuffer,
        val cpuVertices: FloatArray,
        val dedupedEdges: List<LiveMeshThickLines.DedupedEdge>,
        val tileGeneration: Int,
        val thickCache: ThickDrawCache,
        val anchorLocalToWorld: FloatArray,
    )

    // Remembers the inputs of the last single-batch thick-line expansion still held in a thick
    // buffer, so a draw can redraw that buffer instead of expanding again. The -1 and NaN defaults
    // mean nothing is cached yet.
    class ThickDrawCache {
        var cacheGeneration: Int = -1
        var occlusionGeneration: Int = -1
        var lineWidthPx: Float = -1f
        var edgeStride: Int = -1
        var viewportW: Int = -1
        var viewportH: Int = -1
        var cameraX: Float = Float.NaN
        var cameraY: Float = Float.NaN
        var cameraZ: Float = Float.NaN
        var forwardX: Float = Float.NaN
        var forwardY: Float = Float.NaN
        var forwardZ: Float = Float.NaN
        /**
         * Counts the floats written into the thick buffer by the cached expansion, so a reuse
         * draws writtenFloats / 7 vertices. Zero means the cache is empty.
         */
        var writtenFloats: Int = 0
        var lastRebuildNs: Long = 0L

        /**
         * Resets the generation keys, the written count and the camera pose. Line width, stride
         * and viewport keep their old values, but writtenFloats = 0 alone makes canReuse fail.
         */
        fun invalidate() {
            cacheGeneration = -1
            occlusionGeneration = -1
            writtenFloats = 0
            lastRebuildNs = 0L
            cameraX = Float.NaN
            cameraY = Float.NaN
            cameraZ = Float.NaN
            forwardX = Float.NaN
            forwardY = Float.NaN
            forwardZ = Float.NaN
        }

        /**
         * Reuse needs a non-empty cache and exact matches on mesh generation, occlusion key, line
         * width, edge stride and viewport. The camera also must not have moved or turned enough
         * according to LiveMeshLodPolicy.
         */
        fun canReuse(
            cacheGeneration: Int,
            occlusionGeneration: Int,
            lineWidthPx: Float,
            edgeStride: Int,
            viewportW: Int,
            viewportH: Int,
            cameraX: Float,
            cameraY: Float,
            cameraZ: Float,
            forwardX: Float,
            forwardY: Float,
            forwardZ: Float,
            nowNs: Long,
        ): Boolean {
            if (writtenFloats <= 0) return false
            if (this.cacheGeneration != cacheGeneration) return false
            if (this.occlusionGeneration != occlusionGeneration) return false
            // This is an exact float comparison, so any change in line width, however small,
            // forces a rebuild.
            if (this.lineWidthPx != lineWidthPx) return false
            if (this.edgeStride != edgeStride) return false
            if (this.viewportW != viewportW || this.viewportH != viewportH) return false
            if (LiveMeshLodPolicy.cameraMovedEnough(
                    this.cameraX,
                    this.cameraY,
                    this.cameraZ,
                    cameraX,
                    cameraY,
                    cameraZ,
                )
            ) {
                return false
            }
            if (LiveMeshLodPolicy.cameraOrientationChangedEnough(
                    floatArrayOf(this.forwardX, this.forwardY, this.forwardZ),
                    forwardX,
                    forwardY,
                    forwardZ,
                )
            ) {
                return false
            }
            return true
        }

        /**
         * Records the keys of a successful expansion. drawThickLineSource calls it only after a
         * single-batch draw without CPU occlusion, because after several batches the buffer holds
         * only the last batch.
         */
        fun remember(
            cacheGeneration: Int,
            occlusionGeneration: Int,
            lineWidthPx: Float,
            edgeStride: Int,
            viewportW: Int,
            viewportH: Int,
            cameraX: Float,
            cameraY: Float,
            cameraZ: Float,
            forwardX: Float,
            forwardY: Float,
            forwardZ: Float,
            writtenFloats: Int,
            nowNs: Long,
        ) {
            this.cacheGeneration = cacheGeneration
            this.occlusionGeneration = occlusionGeneration
            this.lineWidthPx = lineWidthPx
            this.edgeStride = edgeStride
            this.viewportW = viewportW
            this.viewportH = viewportH
            this.cameraX = cameraX
            this.cameraY = cameraY
            this.cameraZ = cameraZ
            this.forwardX = forwardX
            this.forwardY = forwardY
            this.forwardZ = forwardZ
            this.writtenFloats = writtenFloats
            this.lastRebuildNs = nowNs
        }
    }

    // Holds six GL buffer names for non-tiled drawing. Index 0 is triangle vertices, 1 triangle
    // indices, 2 wireframe lines and 3 rejected lines. Index 4 is the legacy thick lines and also
    // the shared target for subsampled thin lines and node points. Index 5 is the rejected thick
    // lines.
    private val legacyBuffers = IntArray(6)
    // Holds the per-tile buffers in tiled mode. The LinkedHashMap keeps insertion order, so tiles
    // are drawn in the order they first arrived, and re-uploading an existing coordinate keeps its
    // slot.
    private val tileGpu = LinkedHashMap<WorldMeshTileCoord, TileGpuBuffer>()

    // A value of 0 means there is no program. update() returns early and draw() reports
    // NO_PROGRAM.
    private var program = 0
    @Volatile
    private var lastHideReason: String? = null
    @Volatile
    private var lastDrawnVisible: Boolean = false
    private var lastHideLogMs: Long = 0L
    private var meshUpdateCount = 0

    // Chooses which storage draw() reads: tileGpu and its per-tile CPU copies when true, or the
    // legacy buffers and CPU arrays when false.
    private var tiledMode = false
    private var triangleIndexCount = 0
    private var acceptedTriangleCount = 0
    private var wireframeLineVertexCount = 0
    private var rejectedLineVertexCount = 0
    // Keeps a CPU copy of the legacy wire vertices, because occlusion filtering, edge
    // deduplication and node drawing all work on CPU floats.
    private var legacyWireframeCpu = FloatArray(0)

    // These are direct, native-order staging buffers reused across uploads. They are replaced only
    // when a larger size is needed; see ensureCapacity.
    private var triangleVertexBytes: ByteBuffer = allocateBytes(1)
    private var triangleIndexBytes: ByteBuffer = allocateBytes(1)
    private var wireframeLineBytes: ByteBuffer = allocateBytes(1)
    private var rejectedLineBytes: ByteBuffer = allocateBytes(1)
    private var thickLineBytes: ByteBuffer = allocateBytes(1)

    private var rejectedLineCpu = FloatArray(0)

    // This scratch array is handed to expandWithScratch and replaced by whatever array it returns,
    // so any growth carries over to later draws.
    private var thickExpandScratch = FloatArray(0)

    // CPU depth map for soft occlusion of line vertices; null → pass-through.
    private var occlusionDepthMm: IntArray? = null
    // These are the width and height in pixels of occlusionDepthMm, and both are 0 whenever no CPU
    // depth map is set.
    private var occlusionDepthWidth = 0
    private var occlusionDepthHeight = 0
    private var occlusionIntrinsics: DepthCameraIntrinsics? = null
    private var occlusionCpuMapping: DepthCpuImageMapping? = null
    @Volatile
    private var lastSoftOcclusionCulledEdges = 0
    @Volatile
    private var gpuOcclusionActiveThisFrame = false
    // Rewritten by each occludeLineVertices call, and true only when that call returned a filtered
    // array. The drawing code reads it right after the matching occlusion call to skip precomputed
    // edges and the cache, so that order must be kept.
    private var cpuOcclusionActiveThisFrame = false
    private var currentDrawFrameTimestampNs = 0L
    // Latched to true after a thick expansion throws. Only clear() resets it, which
    // abandonContext() also reaches.
    private var preferThinLineFallback: Boolean = false
    private var forceThinLines: Boolean = false
    private var adaptiveStrideMultiplier: Int = 1
    // Sets the edge budget per thick expansion batch and the cap for thin-line subsampling. A
    // source with more deduplicated edges is drawn in several batches and is never cached.
    private var adaptiveMaxExpandedEdges: Int = LIVE_MESH_MAX_EXPANDED_EDGES
    private var adaptiveSparseStatus: Boolean = false

    @Volatile
    private var occlusionShaderReady = false

    private var modelViewProjectionLocation = -1
    private var viewMatrixLocation = -1
    private var alphaScaleLocation = -1
    private var qualityStyleLocation = -1
    private var pointSizeLocation = -1
    private var sceneDepthLocation = -1
    private var depthUvTransformLocation = -1
    private var occlusionEnabledLocation = -1
    private var depthTextureValidLocation = -1
    private var minTolLocation = -1
    private var relativeTolLocation = -1
    private var positionLocation = -1
    private var colorLocation = -1
    // The view and projection copies are taken at the start of each draw and read by tile
    // visibility, CPU occlusion and thick expansion, which receive no matrix parameters.
    private val modelViewProjection = FloatArray(16)
    private val lastViewMatrix = FloatArray(16)
    private val lastProjectionMatrix = FloatArray(16)
    @Volatile
    private var viewportWidthPx: Int = 1
    @Volatile
    private var viewportHeightPx: Int = 1
    private val sceneDepthTexture = SceneDepthTexture()
    @Volatile
    private var gpuOcclusionEnabled: Boolean = true
    @Volatile
    private var lastGpuOcclusionUploadOk: Boolean = false

    private var qualityStyle: WireframeLineStyle = legacyWireframeLineStyle()
    @Volatile
    private var displayOptions: LiveMeshDisplayOptions = LiveMeshDisplayOptions().normalized()
    @Volatile
    private var renderRejectedEdges: Boolean = false

    @Volatile
    private var softOcclusionEnabled: Boolean = true
    // Deduplicated edges precomputed from the legacy and rejected CPU line arrays, reused while no
    // CPU occlusion filtering happens.
    private var legacyDedupedEdges: List<LiveMeshThickLines.DedupedEdge> = emptyList()
    private var rejectedDedupedEdges: List<LiveMeshThickLines.DedupedEdge> = emptyList()
    // Each generation rises whenever its CPU lines change, so a ThickDrawCache keyed on an older
    // value misses. occlusionGeneration rises when the CPU depth map changes identity or size, or
    // is cleared.
    private var legacyMeshGeneration: Int = 0
    private var rejectedMeshGeneration: Int = 0
    private var occlusionGeneration: Int = 0

    private var legacyThickCache = ThickDrawCache()
    private var rejectedThickCache = ThickDrawCache()
    // Holds the camera position and forward vector from the latest draw, used both as cache keys
    // and for comparison on the next draw.
    private var lastCameraWorld = floatArrayOf(Float.NaN, Float.NaN, Float.NaN)
    private var lastCameraForward = floatArrayOf(Float.NaN, Float.NaN, Float.NaN)

    // Builds the program for a new GL context. abandonContext() runs first so names from an old
    // context are forgotten rather than deleted. If the occlusion shaders fail to compile or link,
    // the simple pair is used and occlusionShaderReady stays false. A failure of the simple pair
    // propagates to the caller.
    fun onSurfaceCreated() {
        abandonContext()
        try {
            program = createProgram(VERTEX_SHADER, FRAGMENT_SHADER)
            occlusionShaderReady = true
        } catch (error: Exception) {
            Log.e(
                TAG_MESH,
                "ORISCENE_MESH action=OCCLUSION_SHADER_FAILED note=fallback_simple",
                error,
            )
            program = createProgram(VERTEX_SHADER_SIMPLE, FRAGMENT_SHADER_SIMPLE)
            occlusionShaderReady = false
        }
        modelViewProjectionLocation = GLES20.glGetUniformLocation(program, "uModelViewProjection")
        viewMatrixLocation = GLES20.glGetUniformLocation(program, "uViewMatrix")
        alphaScaleLocation = GLES20.glGetUniformLocation(program, "uAlphaScale")
        qualityStyleLocation = GLES20.glGetUniformLocation(program, "uQualityStyle")
        pointSizeLocation = GLES20.glGetUniformLocation(program, "uPointSize")
        sceneDepthLocation = GLES20.glGetUniformLocation(program, "uSceneDepth")
        depthUvTransformLocation = GLES20.glGetUniformLocation(program, "uDepthUvTransform")
        occlusionEnabledLocation = GLES20.glGetUniformLocation(program, "uOcclusionEnabled")
        depthTextureValidLocation = GLES20.glGetUniformLocation(program, "uDepthTextureValid")
        minTolLocation = GLES20.glGetUniformLocation(program, "uMinTolMeters")
        relativeTolLocation = GLES20.glGetUniformLocation(program, "uRelativeTol")
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition")
        colorLocation = GLES20.glGetAttribLocation(program, "aColor")
        // Only the uniforms and attributes used on every draw are required. Depth-related
        // locations may be -1, as in the simple program, and are checked before each use.
        if (
            modelViewProjectionLocation < 0 ||
            alphaScaleLocation < 0 ||
            qualityStyleLocation < 0 ||
            pointSizeLocation < 0 ||
            positionLocation < 0 ||
            colorLocation < 0
        ) {
            // release() deletes the program and resets state before the throw, so the renderer is
            // left with program == 0.
            release()
            throw IllegalStateException("Live mesh shader locations are unavailable.")
        }
        try {
            // A texture setup failure is logged and ignored. draw() still requires the texture to
            // report a valid frame and to bind before it turns on GPU occlusion.
            sceneDepthTexture.ensureGl()
        } catch (error: Exception) {
            Log.w(TAG_MESH, "ORISCENE_MESH action=SCENE_DEPTH_TEX_INIT_FAILED note=fail_open", error)
        }
        // The legacy buffers are generated last, after the location check, so a failed setup
        // leaves none behind.
        GLES20.glGenBuffers(legacyBuffers.size, legacyBuffers, 0)
    }

    // Uploads the frame's depth into the scene texture and records the result. Any exception
    // invalidates the texture and returns false, and drawing carries on without GPU occlusion.
    fun updateSceneDepthFromFrame(frame: Frame): Boolean {
        return try {
            lastGpuOcclusionUploadOk = sceneDepthTexture.updateFromFrame(frame)
            lastGpuOcclusionUploadOk
        } catch (error: Exception) {
            lastGpuOcclusionUploadOk = false
            sceneDepthTexture.invalidate()
            Log.w(TAG_MESH, "ORISCENE_MESH action=SCENE_DEPTH_UPDATE_FAILED note=fail_open", error)
            false
        }
    }

    fun setGpuOcclusionEnabled(enabled: Boolean) {
        gpuOcclusionEnabled = enabled
    }

    // Reflects the most recent draw(), not the current settings.
    fun isGpuOcclusionActive(): Boolean = gpuOcclusionActiveThisFrame

    fun lastGpuOcclusionUploadOk(): Boolean = lastGpuOcclusionUploadOk

    fun occlusionShaderReady(): Boolean = occlusionShaderReady

    fun setViewportSize(widthPx: Int, heightPx: Int) {
        viewportWidthPx = widthPx.coerceAtLeast(1)
        viewportHeightPx = heightPx.coerceAtLeast(1)
    }

    /**
     * Hands a CPU depth map to the mesh so line vertices behind measured geometry can be culled.
     * Passing a null/cleared array disables it (pass-through).
     */
    fun setSoftOcclusionDepth(
        depthMm: IntArray?,
        width: Int,
        height: Int,
        intrinsics: DepthCameraIntrinsics?,
        cpuImageMapping: DepthCpuImageMapping? = null,
        enabled: Boolean = true,
    ) {
        // The enabled flag is stored even when the map is being cleared.
        softOcclusionEnabled = enabled
        // A missing array, size or intrinsics clears the map. occlusionGeneration rises only if a
        // map was present, so repeated clears do not invalidate caches.
        if (depthMm == null || width <= 0 || height <= 0 || intrinsics == null) {
            if (occlusionDepthMm != null) {
                occlusionGeneration++
            }
            occlusionDepthMm = null
            occlusionDepthWidth = 0
            occlusionDepthHeight = 0
            occlusionIntrinsics = null
            occlusionCpuMapping = null
            lastSoftOcclusionCulledEdges = 0
            return
        }
        // The array is compared by identity. Writing new depths into the same array with the same
        // size does not raise occlusionGeneration, and neither does a change of intrinsics or
        // mapping.
        val changed = occlusionDepthMm !== depthMm ||
            occlusionDepthWidth != width ||
            occlusionDepthHeight != height
        occlusionDepthMm = depthMm
        occlusionDepthWidth = width
        occlusionDepthHeight = height
        occlusionIntrinsics = intrinsics
        occlusionCpuMapping = cpuImageMapping
        if (changed) {
            occlusionGeneration++
        }
    }

    /** Edges culled by the most recent CPU soft-occlusion pass. */
    fun lastSoftOcclusionCulledEdges(): Int = lastSoftOcclusionCulledEdges

    /** Cull far-behind line vertices when CPU occlusion map is active and GPU depth shader is off. */
    private fun occludeLineVertices(lineVertices: FloatArray, viewMatrix: FloatArray): FloatArray {
        // The flag is reset first, so after any early return the caller sees CPU occlusion as
        // inactive.
        cpuOcclusionActiveThisFrame = false
        if (gpuOcclusionActiveThisFrame) {
            return lineVertices
        }
        if (!softOcclusionEnabled || lineVertices.isEmpty()) {
            return lineVertices
        }
        val depthMm = occlusionDepthMm ?: return lineVertices
        val intrinsics = occlusionIntrinsics ?: return lineVertices
        val filtered = DepthOcclusionPolicy.filterLineVerticesForView(
            lineVertices = lineVertices,
            vertexComponents = 7,
            viewMatrix = viewMatrix,
            depthMm = depthMm,
            depthWidth = occlusionDepthWidth,
            depthHeight = occlusionDepthHeight,
            intrinsics = intrinsics,
            cpuImageMapping = occlusionCpuMapping,
        )
        // The edge counts assume two 7-float vertices per edge, and the coercion applies to the
        // constant 14. Example: 280 floats in and 140 out give 20 − 10 = 10 culled edges.
        val beforeEdges = lineVertices.size / (7 * 2).coerceAtLeast(1)
        val afterEdges = filtered.size / (7 * 2).coerceAtLeast(1)
        lastSoftOcclusionCulledEdges = (beforeEdges - afterEdges).coerceAtLeast(0)
        // Only a different returned array marks CPU occlusion as active; getting the same array
        // back counts as no filtering.
        if (filtered !== lineVertices) {
            cpuOcclusionActiveThisFrame = true
        }
        return filtered
    }

    // Uploads a snapshot by one of three paths. A full tile replace (replaceAllGpuTiles with dirty
    // tiles) or a bootstrap deletes every tile buffer and uploads the dirty tiles. An incremental
    // update, or an empty update while already tiled, releases removed tiles and uploads the dirty
    // ones. Any other snapshot drops all tiles and uploads the flat legacy arrays. Rejected lines
    // are re-uploaded on every call.
    fun update(snapshot: LiveDepthMeshSnapshot) {
        if (program == 0) return
        val uploadStartNs = SystemClock.elapsedRealtimeNanos()
        var uploadBytes = 0L

        val useIncrementalTiles =
            tiledMode &&
                snapshot.preferIncrementalGpu &&
                (snapshot.dirtyGpuTiles.isNotEmpty() || snapshot.removedGpuTiles.isNotEmpty())
        // Bootstrapping needs dirty tiles covering every resident tile. Example: residentTileCount
        // 4 with 4 dirty tiles bootstraps, while 3 dirty tiles fall through to the legacy path and
        // tiled mode stays off.
        val canBootstrapTiles =
            snapshot.preferIncrementalGpu &&
                !tiledMode &&
                snapshot.dirtyGpuTiles.isNotEmpty() &&
                snapshot.residentTileCount > 0 &&
                snapshot.dirtyGpuTiles.size >= snapshot.residentTileCount
        val stayTiledNoop =
            tiledMode &&
                snapshot.preferIncrementalGpu &&
                snapshot.dirtyGpuTiles.isEmpty() &&
                snapshot.removedGpuTiles.isEmpty()
        val forceTiledReplace =
            snapshot.replaceAllGpuTiles &&
                snapshot.dirtyGpuTiles.isNotEmpty()

        // Checked before the incremental branch, so a full replace wins even while already tiled.
        if (forceTiledReplace || canBootstrapTiles) {
            clearTileBuffers()
            snapshot.dirtyGpuTiles.forEach { tile ->
                uploadBytes += uploadTile(tile)
            }
            tiledMode = true
            // Legacy counts are zeroed because draw() reads the tile sums in tiled mode.
            // acceptedTriangleCount keeps the snapshot's figure, and draw() compares it with those
            // sums.
            triangleIndexCount = 0
            wireframeLineVertexCount = 0
            legacyWireframeCpu = FloatArray(0)
            acceptedTriangleCount = snapshot.triangleCount
        } else if (useIncrementalTiles || stayTiledNoop) {
            snapshot.removedGpuTiles.forEach(::releaseTile)
            snapshot.dirtyGpuTiles.forEach { tile ->
                uploadBytes += uploadTile(tile)
            }
            triangleIndexCount = 0
            wireframeLineVertexCount = 0
            legacyWireframeCpu = FloatArray(0)
            // A quiet update with zero triangles and no dirty tiles keeps the previous triangle
            // count, so such a frame does not make the mesh look empty.
            if (snapshot.triangleCount > 0 || snapshot.dirtyGpuTiles.isNotEmpty()) {
                acceptedTriangleCount = snapshot.triangleCount
            }
        } else {
            // Leaving tiled mode frees every tile's buffers before the flat arrays are uploaded.
            clearTileBuffers()
            tiledMode = false
            triangleVertexBytes =
                uploadFloatBuffer(legacyBuffers[0], snapshot.triangleVertices, triangleVertexBytes)
            uploadBytes += snapshot.triangleVertices.size.toLong() * Float.SIZE_BYTES
            triangleIndexBytes =
                uploadShortBuffer(legacyBuffers[1], snapshot.triangleIndices, triangleIndexBytes)
            uploadBytes += snapshot.triangleIndices.size.toLong() * Short.SIZE_BYTES
            // The copy keeps later changes to the snapshot's array out of the CPU lines used for
            // occlusion, deduplication and nodes.
            legacyWireframeCpu = snapshot.wireframeLineVertices.copyOf()
            wireframeLineBytes =
                uploadFloatBuffer(legacyBuffers[2], legacyWireframeCpu, wireframeLineBytes)
            uploadBytes += legacyWireframeCpu.size.toLong() * Float.SIZE_BYTES
            triangleIndexCount = snapshot.triangleIndices.size
            wireframeLineVertexCount = legacyWireframeCpu.size / 7
            acceptedTriangleCount = snapshot.triangleCount
        }

        rejectedLineCpu = snapshot.rejectedLineVertices.copyOf()
        rejectedLineBytes = uploadFloatBuffer(legacyBuffers[3], rejectedLineCpu, rejectedLineBytes)
        uploadBytes += rejectedLineCpu.size.toLong() * Float.SIZE_BYTES
        rejectedLineVertexCount = rejectedLineCpu.size / 7
        rejectedDedupedEdges = LiveMeshThickLines.dedupeSharedEdges(rejectedLineCpu)
        // Raising the generation and invalidating the cache forces the rejected thick lines to
        // re-expand, even when the camera and viewport are unchanged.
        rejectedMeshGeneration++
        rejectedThickCache.invalidate()
        // In tiled mode each tile carries its own edges and generation (see uploadTile), so the
        // legacy ones are refreshed only here.
        if (!tiledMode) {
            legacyDedupedEdges = LiveMeshThickLines.dedupeSharedEdges(legacyWireframeCpu)
            legacyMeshGeneration++
            legacyThickCache.invalidate()
        }
        meshUpdateCount++
        lastMeshUploadBytes = uploadBytes
        lastMeshUploadTimeMs = (SystemClock.elapsedRealtimeNanos() - uploadStartNs).toDouble() / 1_000_000.0
    }

    fun setQualityStyle(style: WireframeLineStyle) {
        qualityStyle = style
    }

    internal fun qualityStyleSnapshot(): WireframeLineStyle = qualityStyle

    // renderRejectedEdges is also copied out here; setRenderRejectedEdges can later change it
    // without touching displayOptions.
    fun setDisplayOptions(options: LiveMeshDisplayOptions) {
        displayOptions = options.normalized()
        renderRejectedEdges = options.renderRejectedEdges
    }

    fun setRenderRejectedEdges(enabled: Boolean) {
        renderRejectedEdges = enabled
    }

    fun renderRejectedEdgesEnabled(): Boolean = renderRejectedEdges

    // A stride below 1 becomes 1. The edge budget is clamped to 64..LIVE_MESH_MAX_EXPANDED_EDGES
    // and then passed through TriangleCoherentLod.coherentEdgeBudget before it is used as the
    // batch size.
    fun setAdaptiveHints(
        strideMultiplier: Int,
        thinLinesPreferred: Boolean,
        maxExpandedEdges: Int = LIVE_MESH_MAX_EXPANDED_EDGES,
        adaptiveSparseStatus: Boolean = false,
    ) {
        adaptiveStrideMultiplier = strideMultiplier.coerceAtLeast(1)
        forceThinLines = thinLinesPreferred
        adaptiveMaxExpandedEdges =
            TriangleCoherentLod.coherentEdgeBudget(maxExpandedEdges.coerceIn(64, LIVE_MESH_MAX_EXPANDED_EDGES))
        this.adaptiveSparseStatus = adaptiveSparseStatus
    }

    fun lastHideReason(): String? = lastHideReason

    fun lastDrawnVisible(): Boolean = lastDrawnVisible

    fun lastHideReasonKorean(): String? = LiveMeshAdaptivePolicy.meshHideReasonKorean(lastHideReason)

    internal fun displayOptionsSnapshot(): LiveMeshDisplayOptions = displayOptions

    fun gpuTileCount(): Int = tileGpu.size

    fun meshUpdateCount(): Int = meshUpdateCount

    fun lastMeshUploadBytes(): Long = lastMeshUploadBytes

    fun lastMeshUploadTimeMs(): Double = lastMeshUploadTimeMs

    // Drops the tile buffers and all CPU mesh data, and resets adaptive hints, the thin-line latch
    // and hide state. The legacy buffers and the program are kept, so update() can refill them.
    fun clear() {
        clearTileBuffers()
        triangleIndexCount = 0
        acceptedTriangleCount = 0
        wireframeLineVertexCount = 0
        rejectedLineVertexCount = 0
        legacyWireframeCpu = FloatArray(0)
        rejectedLineCpu = FloatArray(0)
        thickExpandScratch = FloatArray(0)
        preferThinLineFallback = false
        forceThinLines = false
        adaptiveStrideMultiplier = 1
        adaptiveMaxExpandedEdges = LIVE_MESH_MAX_EXPANDED_EDGES
        adaptiveSparseStatus = false
        tiledMode = false
        invalidateThickCaches()
        lastHideReason = null
        lastDrawnVisible = false
    }

    // Returns false only when there is no program or no mesh data; a mesh hidden by the display
    // options returns true without drawing. In tiled mode the counts come from resident tiles, and
    // the triangle count is the larger of the last snapshot figure and the tile sum. Example: a
    // snapshot of 120 triangles with tiles holding 90 gives 120.
    fun draw(
        viewMatrix: FloatArray,
        projectionMatrix: FloatArray,
        alphaScale: Float = 1.0f,
        frameTimestampNs: Long = 0L,
    ): Boolean {
        val options = displayOptions
        // In tiled mode the counts come from the resident GPU tiles.
        val tiledWireframeLineVertexCount = if (tiledMode) {
            tileGpu.values.sumOf { it.wireframeLineVertexCount }
        } else {
            0
        }
        val tiledTriangleCount = if (tiledMode) {
            tileGpu.values.sumOf { it.triangleCount }
        } else {
            0
        }
        val effectiveTriangleCount = if (tiledMode) {
            maxOf(acceptedTriangleCount, tiledTriangleCount)
        } else {
            acceptedTriangleCount
        }
        val effectiveWireframeLineVertexCount = if (tiledMode) {
            tiledWireframeLineVertexCount
        } else {
            wireframeLineVertexCount
        }
        val hasMesh = hasRenderableLiveMesh(
            acceptedTriangleCount = effectiveTriangleCount,
            wireframeLineVertexCount = effectiveWireframeLineVertexCount,
            rejectedLineVertexCount = rejectedLineVertexCount,
            renderRejectedEdges = renderRejectedEdges,
        )
        if (program == 0) {
            lastDrawnVisible = false
            logHideReason("NO_PROGRAM", hasMeshData = hasMesh, options = options)
            return false
        }
        if (!hasMesh) {
            lastDrawnVisible = false
            logHideReason("NO_MESH_DATA", hasMeshData = false, options = options)
            return false
        }
        // This runs after the data check, so USER_HIDDEN is reported only when there is something
        // to hide.
        if (liveMeshDisplaySuppressesSurfaceFallback(hasMesh, options)) {
            lastDrawnVisible = false
            logHideReason("USER_HIDDEN", hasMeshData = true, options = options)
            return true
        }

        // The camera pose and matrices are stored before any drawing, because tile visibility,
        // thick expansion and cache keys read these fields.
        val cameraWorld = LiveMeshLodPolicy.cameraWorldFromViewMatrix(viewMatrix)
        lastCameraWorld = cameraWorld
        lastCameraForward = LiveMeshLodPolicy.cameraForwardFromViewMatrix(viewMatrix)
        System.arraycopy(viewMatrix, 0, lastViewMatrix, 0, 16)
        System.arraycopy(projectionMatrix, 0, lastProjectionMatrix, 0, 16)
        Matrix.multiplyMM(modelViewProjection, 0, projectionMatrix, 0, viewMatrix, 0)
        GLES20.glUseProgram(program)
        GLES20.glUniformMatrix4fv(modelViewProjectionLocation, 1, false, modelViewProjection, 0)
        if (viewMatrixLocation >= 0) {
            GLES20.glUniformMatrix4fv(viewMatrixLocation, 1, false, viewMatrix, 0)
        }
        GLES20.glUniform1f(alphaScaleLocation, alphaScale.coerceIn(0f, 1f))
        // The evidence-quality style scales vertex colours and alpha, on top of uAlphaScale.
        GLES20.glUniform4f(
            qualityStyleLocation,
            qualityStyle.redScale,
            qualityStyle.greenScale,
            qualityStyle.blueScale,
            qualityStyle.alphaScale,
        )
        GLES20.glUniform1f(pointSizeLocation, LIVE_MESH_NODE_POINT_SIZE_PX)
        currentDrawFrameTimestampNs = frameTimestampNs
        // Cleared before the decision below, so if binding fails this frame, CPU soft occlusion is
        // free to run.
        gpuOcclusionActiveThisFrame = false
        // bind() is the last term, so the texture is bound only when every other condition already
        // holds.
        val occlusionActive =
            occlusionShaderReady &&
                gpuOcclusionEnabled &&
                sceneDepthLocation >= 0 &&
                sceneDepthTexture.isFrameValid() &&
                sceneDepthTexture.bind(GLES20.GL_TEXTURE1)
        if (occlusionActive) {
            GLES20.glUniform1i(sceneDepthLocation, 1)
            if (depthUvTransformLocation >= 0) {
                GLES20.glUniformMatrix3fv(
                    depthUvTransformLocation,
                    1,
                    false,
                    sceneDepthTexture.uvTransformColumnMajor3x3(),
                    0,
                )
            }
            if (occlusionEnabledLocation >= 0) {
                GLES20.glUniform1f(occlusionEnabledLocation, 1f)
            }
            if (depthTextureValidLocation >= 0) {
                GLES20.glUniform1f(depthTextureValidLocation, 1f)
            }
            // Sets the shader tolerances of at least 1.5 cm, or 3% of scene depth when that is
            // larger.
            if (minTolLocation >= 0) {
                GLES20.glUniform1f(minTolLocation, 0.015f)
            }
            if (relativeTolLocation >= 0) {
                GLES20.glUniform1f(relativeTolLocation, 0.03f)
            }
            gpuOcclusionActiveThisFrame = true
        } else {
            if (occlusionEnabledLocation >= 0) {
                GLES20.glUniform1f(occlusionEnabledLocation, 0f)
            }
            if (depthTextureValidLocation >= 0) {
                GLES20.glUniform1f(depthTextureValidLocation, 0f)
            }
            // The sampler still points at unit 1 when occlusion is off, and the shader never
            // samples because both flags are 0.
            if (sceneDepthLocation >= 0) {
                GLES20.glUniform1i(sceneDepthLocation, 1)
            }
        }
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        // Depth testing is on but depth writes are off, so lines are tested against existing depth
        // but do not hide each other or anything drawn later.
        GLES20.glDepthMask(false)
        // Face culling only affects triangles, meaning the thick-line geometry; thin GL_LINES and
        // GL_POINTS are never culled.
        GLES20.glEnable(GLES20.GL_CULL_FACE)
        GLES20.glCullFace(GLES20.GL_BACK)
        if (options.showMesh) {
            drawWireframe(options, cameraWorld)
        }
        if (options.showNodes) {
            // The MVP uniform is set again before the nodes are drawn.
            GLES20.glUniformMatrix4fv(modelViewProjectionLocation, 1, false, modelViewProjection, 0)
            drawMeshNodes(options, cameraWorld)
        }
        // Restores the attribute, buffer and capability state so later renderers start from
        // defaults.
        GLES20.glDisableVertexAttribArray(positionLocation)
        GLES20.glDisableVertexAttribArray(colorLocation)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        GLES20.glDepthMask(true)
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        GLES20.glDisable(GLES20.GL_BLEND)

        val visible = options.showMesh || options.showNodes
        lastDrawnVisible = visible
        // After a visible draw the hide reason is cleared unless thin lines are in effect, a
        // GPU_UPLOAD_THROTTLED reason is standing, or adaptive sparse status is set. With a
        // latched fallback, an earlier reason such as the expansion failure is kept. Forced thin
        // lines always report THERMAL_THIN_LINES.
        if (visible && !preferThinLineFallback && !forceThinLines &&
            lastHideReason != "GPU_UPLOAD_THROTTLED"
        ) {
            if (adaptiveSparseStatus) {
                logHideReason("ADAPTIVE_SPARSE", hasMeshData = true, options = options)
            } else {
                lastHideReason = null
            }
        } else if (visible && (preferThinLineFallback || forceThinLines)) {
            if (preferThinLineFallback) {
                if (lastHideReason.isNullOrBlank()) {
                    logHideReason("THERMAL_THIN_LINES", hasMeshData = true, options = options)
                }
            } else if (forceThinLines) {
                logHideReason("THERMAL_THIN_LINES", hasMeshData = true, options = options)
            }
        }
        return true
    }

    // Thin lines replace the thick path when latched or forced. Otherwise each possibly visible
    // tile, or the legacy lines, is occlusion-filtered and drawn thick, followed by rejected edges
    // if enabled. If a thick draw fails part way, the remaining tiles are skipped and the thin
    // fallback at the end draws the whole mesh, including tiles already drawn thick.
    private fun drawWireframe(options: LiveMeshDisplayOptions, cameraWorld: FloatArray) {
        if (preferThinLineFallback || forceThinLines) {
            drawThinWireframeFallback(options, cameraWorld)
            return
        }
        GLES20.glUniformMatrix4fv(modelViewProjectionLocation, 1, false, modelViewProjection, 0)
        if (tiledMode) {
            for ((coord, tile) in tileGpu) {
                if (preferThinLineFallback) break
                // Tiles whose bounds fall outside the view are skipped before any occlusion or
                // expansion work.
                if (!LiveMeshTileVisibility.isTilePossiblyVisible(
                        coord = coord,
                        tileSizeMeters = WorldMeshTileStore.DEFAULT_TILE_SIZE_METERS,
                        viewMatrix = lastViewMatrix,
                        projectionMatrix = lastProjectionMatrix,
                        localToWorld = tile.anchorLocalToWorld,
                    )
                ) {
                    continue
                }
                val distance = LiveMeshLodPolicy.tileCenterDistanceMeters(
                    coord = coord,
                    tileSizeMeters = WorldMeshTileStore.DEFAULT_TILE_SIZE_METERS,
                    cameraX = cameraWorld[0],
                    cameraY = cameraWorld[1],
                    cameraZ = cameraWorld[2],
                )
                val edgeStride = effectiveEdgeStride(options, distance)
                val culled = occludeLineVertices(tile.cpuVertices, lastViewMatrix)
                // Precomputed edges describe the unfiltered vertices, so they are dropped when
                // this tile's occlusion call removed anything. The flag read here was set by the
                // call just above.
                val cachedEdges = if (!cpuOcclusionActiveThisFrame && tile.dedupedEdges.isNotEmpty()) tile.dedupedEdges else null
                // Tiles pass useDistanceLod false while the legacy and rejected sources pass true.
                // The tile distance only feeds effectiveEdgeStride.
                drawThickLineSource(
                    lineVertices = culled,
                    options = options,
                    edgeStride = edgeStride,
                    cameraWorld = cameraWorld,
                    useDistanceLod = false,
                    cache = tile.thickCache,
                    thickBufferId = tile.thickBuffer,
                    cacheGeneration = tile.tileGeneration,
                    precomputedEdges = cachedEdges,
                )
            }
        } else {
            val culled = occludeLineVertices(legacyWireframeCpu, lastViewMatrix)
            val cachedEdges = if (!cpuOcclusionActiveThisFrame && legacyDedupedEdges.isNotEmpty()) legacyDedupedEdges else null
            drawThickLineSource(
                lineVertices = culled,
                options = options,
                edgeStride = effectiveEdgeStride(options, null),
                cameraWorld = cameraWorld,
                useDistanceLod = true,
                cache = legacyThickCache,
                thickBufferId = legacyBuffers[4],
                cacheGeneration = legacyMeshGeneration,
                precomputedEdges = cachedEdges,
            )
        }

        if (!preferThinLineFallback && renderRejectedEdges) {
            val culled = occludeLineVertices(rejectedLineCpu, lastViewMatrix)
            val cachedEdges = if (!cpuOcclusionActiveThisFrame && rejectedDedupedEdges.isNotEmpty()) rejectedDedupedEdges else null
            drawThickLineSource(
                lineVertices = culled,
                options = options,
                edgeStride = effectiveEdgeStride(options, null),
                cameraWorld = cameraWorld,
                useDistanceLod = true,
                cache = rejectedThickCache,
                thickBufferId = legacyBuffers[5],
                cacheGeneration = rejectedMeshGeneration,
                precomputedEdges = cachedEdges,
            )
        }

        if (preferThinLineFallback) {
            drawThinWireframeFallback(options, cameraWorld)
        }
    }

    // Returns 1 for every input, so the distance computed by callers does not change the stride,
    // and every edge is considered at every distance.
    private fun effectiveEdgeStride(
        options: LiveMeshDisplayOptions,
        distanceMeters: Float?,
    ): Int = 1

    // Draws one line source as thick triangles, either by redrawing the cached buffer or by
    // expanding in batches. It returns true when something was drawn. Any exception latches the
    // thin-line fallback.
    private fun drawThickLineSource(
        lineVertices: FloatArray,
        options: LiveMeshDisplayOptions,
        edgeStride: Int,
        cameraWorld: FloatArray,
        useDistanceLod: Boolean,
        cache: ThickDrawCache,
        thickBufferId: Int,
        cacheGeneration: Int,
        precomputedEdges: List<LiveMeshThickLines.DedupedEdge>? = null,
    ): Boolean {
        if (lineVertices.isEmpty() || thickBufferId == 0) return false
        // Uses the precomputed edges when they are given; otherwise it deduplicates edges from the
        // possibly filtered vertices on every call.
        val edges = precomputedEdges ?: LiveMeshThickLines.dedupeSharedEdges(lineVertices)
        if (edges.isEmpty()) return false
        val nowNs = SystemClock.elapsedRealtimeNanos()
        val singleBatch = edges.size <= adaptiveMaxExpandedEdges
        // The key is 0 when CPU occlusion is inactive, so changes to the depth map alone do not
        // invalidate caches that never used it.
        val occlusionKey = if (cpuOcclusionActiveThisFrame) occlusionGeneration else 0
        // Reuse is allowed only when no CPU filtering happened and either the GPU handles depth or
        // soft occlusion is off. Example: soft occlusion on by default with no depth map and no
        // GPU depth means the lines are re-expanded on every draw.
        val canReuse = !cpuOcclusionActiveThisFrame &&
            (gpuOcclusionActiveThisFrame || !softOcclusionEnabled) &&
            singleBatch &&
            cache.canReuse(
                cacheGeneration,
                occlusionKey,
                options.lineWidthPx,
                edgeStride,
                viewportWidthPx,
                viewportHeightPx,
                cameraWorld[0],
                cameraWorld[1],
                cameraWorld[2],
                lastCameraForward[0],
                lastCameraForward[1],
                lastCameraForward[2],
                nowNs,
            )
        if (canReuse && cache.writtenFloats > 0) {
            bindVertexBuffer(thickBufferId)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, cache.writtenFloats / 7)
            return true
        }
        // Expand and draw in batches; each call reports the next edge index to continue from.
        var edgeStart = 0
        var anyDrawn = false
        var lastWritten = 0
        try {
            // Each expansion returns its possibly regrown scratch, the floats written and the next
            // edge index. Every batch overwrites the same GL buffer and is drawn at once, so after
            // the loop the buffer holds only the last batch.
            while (edgeStart < edges.size) {
                val (expanded, written, next) = LiveMeshThickLines.expandWithScratch(
                    lineVertices,
                    lastViewMatrix,
                    lastProjectionMatrix,
                    viewportWidthPx,
                    viewportHeightPx,
                    options.lineWidthPx,
                    edgeStride,
                    adaptiveMaxExpandedEdges,
                    thickExpandScratch,
                    cameraWorld,
                    useDistanceLod,
                    edgeStart,
                    edges,
                )
                thickExpandScratch = expanded
                // A batch that writes nothing ends the loop, even if edges remain.
                if (written <= 0) break
                // The scratch is copied only when it has spare tail space, so the upload size
                // always equals the written floats.
                val upload = if (written == expanded.size) expanded else expanded.copyOf(written)
                thickLineBytes = uploadFloatBuffer(thickBufferId, upload, thickLineBytes)
                bindVertexBuffer(thickBufferId)
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, written / 7)
                anyDrawn = true
                lastWritten = written
                edgeStart = next
            }
            if (!anyDrawn) {
                cache.invalidate()
                return false
            }
            if (singleBatch && !cpuOcclusionActiveThisFrame) {
                cache.remember(
                    cacheGeneration,
                    occlusionKey,
                    options.lineWidthPx,
                    edgeStride,
                    viewportWidthPx,
                    viewportHeightPx,
                    cameraWorld[0],
                    cameraWorld[1],
                    cameraWorld[2],
                    lastCameraForward[0],
                    lastCameraForward[1],
                    lastCameraForward[2],
                    lastWritten,
                    nowNs,
                )
            } else {
                cache.invalidate()
            }
            return true
        } catch (error: OutOfMemoryError) {
            preferThinLineFallback = true
            cache.invalidate()
            logHideReason("THICK_EXPAND_OOM_FALLBACK_LINES", true, options, error.javaClass.simpleName)
            return false
        } catch (error: Exception) {
            preferThinLineFallback = true
            cache.invalidate()
            logHideReason("THICK_EXPAND_FAILED_FALLBACK_LINES", true, options, error.javaClass.simpleName)
            return false
        }
    }

    // Draws plain GL_LINES with the width clamped to 1..8 px, though GL implementations may
    // support a narrower line-width range. Tiles are visibility-tested and occlusion-filtered the
    // same way as on the thick path.
    private fun drawThinWireframeFallback(
        options: LiveMeshDisplayOptions,
        cameraWorld: FloatArray,
    ) {
        GLES20.glUniformMatrix4fv(modelViewProjectionLocation, 1, false, modelViewProjection, 0)
        GLES20.glLineWidth(options.lineWidthPx.coerceIn(1f, 8f))
        if (tiledMode) {
            for ((coord, tile) in tileGpu) {
                if (!LiveMeshTileVisibility.isTilePossiblyVisible(
                        coord = coord,
                        tileSizeMeters = WorldMeshTileStore.DEFAULT_TILE_SIZE_METERS,
                        viewMatrix = lastViewMatrix,
                        projectionMatrix = lastProjectionMatrix,
                        localToWorld = tile.anchorLocalToWorld,
                    )
                ) {
                    continue
                }
                val distance = LiveMeshLodPolicy.tileCenterDistanceMeters(
                    coord = coord,
                    tileSizeMeters = WorldMeshTileStore.DEFAULT_TILE_SIZE_METERS,
                    cameraX = cameraWorld[0],
                    cameraY = cameraWorld[1],
                    cameraZ = cameraWorld[2],
                )
                val culled = occludeLineVertices(tile.cpuVertices, lastViewMatrix)
                drawThinLineSource(culled, tile.wireframeBuffer, effectiveEdgeStride(options, distance))
            }
        } else if (wireframeLineVertexCount > 0) {
            val edgeStride = effectiveEdgeStride(options, null)
            val culled = occludeLineVertices(legacyWireframeCpu, lastViewMatrix)
            // Draws the uploaded legacy buffer directly when nothing was culled and the stride
            // keeps every edge; otherwise it goes through the subsampling upload.
            if (edgeStride <= 1 && culled.size == legacyWireframeCpu.size) {
                bindVertexBuffer(legacyBuffers[2])
                GLES20.glDrawArrays(GLES20.GL_LINES, 0, wireframeLineVertexCount)
            } else {
                drawThinLineSource(culled, legacyBuffers[2], edgeStride)
            }
        }
        // Rejected lines are drawn here without occlusion filtering.
        if (rejectedLineVertexCount > 0 && renderRejectedEdges) {
            drawThinLineSource(rejectedLineCpu, legacyBuffers[3], effectiveEdgeStride(options, null))
        }
    }

    // Subsamples the lines to the edge stride and edge budget. If the result is as long as the
    // input, it draws the given buffer as is; otherwise it uploads the reduced set to
    // legacyBuffers[4] and draws that.
    private fun drawThinLineSource(
        lineVertices: FloatArray,
        bufferId: Int,
        edgeStride: Int,
    ) {
        if (lineVertices.isEmpty() || bufferId == 0) return
        val vertices = LiveMeshThickLines.subsampleLineVertices(
            lineVertices = lineVertices,
            edgeStride = edgeStride,
            maxEdges = adaptiveMaxExpandedEdges,
        )
        if (vertices.isEmpty()) return
        val vertexCount = vertices.size / 7
        if (vertices.size == lineVertices.size) {
            bindVertexBuffer(bufferId)
            GLES20.glDrawArrays(GLES20.GL_LINES, 0, vertexCount)
        } else {
            thickLineBytes = uploadFloatBuffer(legacyBuffers[4], vertices, thickLineBytes)
            bindVertexBuffer(legacyBuffers[4])
            GLES20.glDrawArrays(GLES20.GL_LINES, 0, vertexCount)
        }
    }

    // Draws line endpoints as GL_POINTS, so an endpoint shared by several lines is drawn once per
    // line. Nodes get no visibility or occlusion test, and each tile's points are uploaded into
    // legacyBuffers[4] before drawing.
    private fun drawMeshNodes(
        options: LiveMeshDisplayOptions,
        cameraWorld: FloatArray,
    ) {
        GLES20.glUniform1f(pointSizeLocation, LIVE_MESH_NODE_POINT_SIZE_PX)
        if (tiledMode) {
            for ((coord, tile) in tileGpu) {
                if (tile.cpuVertices.isEmpty()) continue
                val distance = LiveMeshLodPolicy.tileCenterDistanceMeters(
                    coord = coord,
                    tileSizeMeters = WorldMeshTileStore.DEFAULT_TILE_SIZE_METERS,
                    cameraX = cameraWorld[0],
                    cameraY = cameraWorld[1],
                    cameraZ = cameraWorld[2],
                )
                val points = LiveMeshThickLines.subsampleLineVertices(
                    lineVertices = tile.cpuVertices,
                    edgeStride = effectiveEdgeStride(options, distance),
                )
                if (points.isEmpty()) continue
                thickLineBytes = uploadFloatBuffer(legacyBuffers[4], points, thickLineBytes)
                bindVertexBuffer(legacyBuffers[4])
                GLES20.glDrawArrays(
                    GLES20.GL_POINTS,
                    0,
                    points.size / 7,
                )
            }
        } else {
            if (legacyWireframeCpu.isEmpty()) return
            val points = LiveMeshThickLines.subsampleLineVertices(
                lineVertices = legacyWireframeCpu,
                edgeStride = effectiveEdgeStride(options, null),
            )
            if (points.isEmpty()) return
            thickLineBytes = uploadFloatBuffer(legacyBuffers[4], points, thickLineBytes)
            bindVertexBuffer(legacyBuffers[4])
            GLES20.glDrawArrays(
                GLES20.GL_POINTS,
                0,
                points.size / 7,
            )
        }
    }

    // Lets the caller set a hide reason, using the current display options for the log line.
    fun publishExternalHideReason(reason: String) {
        val options = displayOptions
        logHideReason(reason, hasMeshData = true, options)
    }

    private var lastMeshUploadBytes: Long = 0L
    private var lastMeshUploadTimeMs: Double = 0.0

    // Always updates lastHideReason, but logs the same reason at most once per
    // MESH_HIDE_LOG_INTERVAL_MS, while a different reason logs at once. Example: NO_MESH_DATA at t
    // = 0 and t = 1500 ms logs once, and logs again at t = 2000 ms.
    private fun logHideReason(
        reason: String,
        hasMeshData: Boolean,
        options: LiveMeshDisplayOptions,
        detail: String? = null,
    ) {
        val now = SystemClock.elapsedRealtime()
        if (reason == lastHideReason && now - lastHideLogMs < MESH_HIDE_LOG_INTERVAL_MS) {
            lastHideReason = reason
            return
        }
        lastHideReason = reason
        lastHideLogMs = now
        val detailPart = detail?.takeIf { it.isNotBlank() }?.let { " detail=$it" }.orEmpty()
        Log.i(
            TAG_MESH,
            "ORISCENE_MESH action=HIDE reason=$reason " +
                "showMesh=${options.showMesh} showNodes=${options.showNodes} " +
                "effectiveDensityMode=ALWAYS_DENSE " +
                "effectiveTriangleStride=1 " +
                "lineWidthPx=${options.lineWidthPx} " +
                "hasMeshData=$hasMeshData tiledMode=$tiledMode " +
                "thinFallback=$preferThinLineFallback forceThin=$forceThinLines$detailPart",
        )
    }

    // Covers the legacy, rejected and every resident tile cache, so the next draw re-expands all
    // of them.
    private fun invalidateThickCaches() {
        legacyThickCache.invalidate()
        rejectedThickCache.invalidate()
        tileGpu.values.forEach { it.thickCache.invalidate() }
    }

    // Deletes the GL objects and then calls abandonContext() to reset names and CPU state. The
    // owning context must be current.
    fun release() {
        clearTileBuffers()
        if (legacyBuffers.any { it != 0 }) {
            GLES20.glDeleteBuffers(legacyBuffers.size, legacyBuffers, 0)
            legacyBuffers.fill(0)
        }
        if (program != 0) {
            GLES20.glDeleteProgram(program)
        }
        abandonContext()
    }

    // Forgets GL names without deleting them, for a context that is already gone. The tile map is
    // emptied first, so the clear() at the end finds no tile buffers to delete.
    fun abandonContext() {
        tileGpu.clear()
        for (i in legacyBuffers.indices) {
            legacyBuffers[i] = 0
        }
        program = 0
        modelViewProjectionLocation = -1
        viewMatrixLocation = -1
        alphaScaleLocation = -1
        qualityStyleLocation = -1
        pointSizeLocation = -1
        sceneDepthLocation = -1
        depthUvTransformLocation = -1
        occlusionEnabledLocation = -1
        depthTextureValidLocation = -1
        minTolLocation = -1
        relativeTolLocation = -1
        positionLocation = -1
        colorLocation = -1
        occlusionShaderReady = false
        gpuOcclusionActiveThisFrame = false
        sceneDepthTexture.release()
        clear()
    }

    // Reuses the tile's existing buffer names and staging buffer when present, and generates new
    // names otherwise. Each upload raises the tile generation and invalidates its thick cache. The
    // triangle count is the index count divided by 3, and an anchor matrix that is not exactly 16
    // floats falls back to identity.
    private fun uploadTile(tile: LiveDepthMeshTileGpuSnapshot): Long {
        val existing = tileGpu[tile.coord]
        val buffer = existing?.wireframeBuffer?.takeIf { it != 0 } ?: run {
            val ids = IntArray(1)
            GLES20.glGenBuffers(1, ids, 0)
            ids[0]
        }
        val thickBuffer = existing?.thickBuffer?.takeIf { it != 0 } ?: run {
            val ids = IntArray(1)
            GLES20.glGenBuffers(1, ids, 0)
            ids[0]
        }
        val vertices = tile.wireframeLineVertices.copyOf()
        // A reused staging buffer may be too small; uploadFloatBuffer grows it through
        // ensureCapacity, and the returned buffer is stored.
        val scratch = existing?.scratch ?: allocateBytes(maxOf(1, vertices.size * Float.SIZE_BYTES))
        val uploadedScratch = uploadFloatBuffer(buffer, vertices, scratch)
        val thickCache = existing?.thickCache ?: ThickDrawCache()
        thickCache.invalidate()
        val nextGeneration = (existing?.tileGeneration ?: 0) + 1
        val deduped = LiveMeshThickLines.dedupeSharedEdges(vertices)
        tileGpu[tile.coord] = TileGpuBuffer(
            wireframeBuffer = buffer,
            thickBuffer = thickBuffer,
            wireframeLineVertexCount = vertices.size / 7,
            triangleCount = tile.triangleIndices.size / 3,
            scratch = uploadedScratch,
            cpuVertices = vertices,
            dedupedEdges = deduped,
            tileGeneration = nextGeneration,
            thickCache = thickCache,
            anchorLocalToWorld =
                if (tile.anchorLocalToWorld.size == 16) {
                    tile.anchorLocalToWorld.copyOf()
                } else {
                    identityMatrix4x4()
                },
        )
        // Reports the tile's own byte count rather than the wire bytes uploaded here.
        return tile.uploadByteCount().toLong()
    }

    private fun releaseTile(coord: WorldMeshTileCoord) {
        // An unknown coordinate is a no-op.
        val existing = tileGpu.remove(coord) ?: return
        val ids = intArrayOf(existing.wireframeBuffer, existing.thickBuffer).filter { it != 0 }.toIntArray()
        if (ids.isNotEmpty()) {
            GLES20.glDeleteBuffers(ids.size, ids, 0)
        }
    }

    private fun clearTileBuffers() {
        if (tileGpu.isEmpty()) return
        val ids = tileGpu.values.flatMap { listOf(it.wireframeBuffer, it.thickBuffer) }.filter { it != 0 }.toIntArray()
        if (ids.isNotEmpty()) {
            GLES20.glDeleteBuffers(ids.size, ids, 0)
        }
        tileGpu.clear()
    }

    // The stride is 28 bytes, which is 7 floats × 4, and the colour attribute starts 12 bytes in,
    // after xyz.
    private fun bindVertexBuffer(buffer: Int) {
        // 7 floats per vertex: xyz position followed by rgba color.
        val stride = 28
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer)
        GLES20.glEnableVertexAttribArray(positionLocation)
        GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, stride, 0)
        GLES20.glEnableVertexAttribArray(colorLocation)
        GLES20.glVertexAttribPointer(
            colorLocation,
            4,
            GLES20.GL_FLOAT,
            false,
            stride,
            3 * Float.SIZE_BYTES,
        )
    }

    // Fills the staging buffer through a float view. That leaves the byte position at 0, and
    // setting the limit makes glBufferData read exactly byteCount bytes. The array buffer binding
    // is reset to 0 afterwards. It returns the possibly larger staging buffer, which callers must
    // store back.
    private fun uploadFloatBuffer(buffer: Int, values: FloatArray, current: ByteBuffer): ByteBuffer {
        val byteCount = values.size * Float.SIZE_BYTES
        val bytes = ensureCapacity(current, byteCount)
        bytes.clear()
        bytes.asFloatBuffer().put(values)
        bytes.limit(byteCount)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer)
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, byteCount, bytes, GLES20.GL_DYNAMIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0)
        return bytes
    }

    private fun uploadShortBuffer(buffer: Int, values: ShortArray, current: ByteBuffer): ByteBuffer {
        val byteCount = values.size * Short.SIZE_BYTES
        val bytes = ensureCapacity(current, byteCount)
        bytes.clear()
        bytes.asShortBuffer().put(values)
        bytes.limit(byteCount)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffer)
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, byteCount, bytes, GLES20.GL_DYNAMIC_DRAW)
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0)
        return bytes
    }

    // Never shrinks, and grows to exactly the required size. Example: a 1024-byte buffer that
    // needs 4000 bytes is replaced by a 4000-byte one.
    private fun ensureCapacity(current: ByteBuffer, requiredBytes: Int): ByteBuffer {
        if (current.capacity() >= requiredBytes) return current
        return allocateBytes(requiredBytes)
    }

    // Makes a direct buffer in native byte order for GL uploads, with a requested capacity of 0
    // raised to 1.
    private fun allocateBytes(capacity: Int): ByteBuffer {
        return ByteBuffer.allocateDirect(maxOf(1, capacity)).order(ByteOrder.nativeOrder())
    }

    // The shaders are deleted after linking in every case through finally; an attached shader
    // lives on with the program. On a link failure the program is deleted and the error rethrown.
    private fun createProgram(vertexSource: String, fragmentSource: String): Int {
        val vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource)
        val fragmentShader = try {
            compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource)
        } catch (error: Exception) {
            GLES20.glDeleteShader(vertexShader)
            throw error
        }
        val createdProgram = GLES20.glCreateProgram()
        try {
            GLES20.glAttachShader(createdProgram, vertexShader)
            GLES20.glAttachShader(createdProgram, fragmentShader)
            GLES20.glLinkProgram(createdProgram)
            val linkStatus = IntArray(1)
            GLES20.glGetProgramiv(createdProgram, GLES20.GL_LINK_STATUS, linkStatus, 0)
            if (linkStatus[0] == 0) {
                throw IllegalStateException("Live mesh program link failed: " + GLES20.glGetProgramInfoLog(createdProgram))
            }
        } catch (error: Exception) {
            GLES20.glDeleteProgram(createdProgram)
            throw error
        } finally {
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
        }
        return createdProgram
    }

    // Compiles one shader and throws with the info log on failure, deleting the shader before the
    // throw.
    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val compileStatus = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0)
        if (compileStatus[0] == 0) {
            val error = IllegalStateException("Live mesh shader compile failed: " + GLES20.glGetShaderInfoLog(shader))
            GLES20.glDeleteShader(shader)
            throw error
        }
        return shader
    }
}
