package kr.co.sydavo.oriscene.fieldcapture

import kotlin.ranges.coerceIn

/** 라이브 카메라 격자망 시각 표시 옵션 */
data class LiveMeshDisplayOptions(
    val showMesh: Boolean = LIVE_MESH_SHOW_MESH_DEFAULT,
    val showNodes: Boolean = LIVE_MESH_SHOW_NODES_DEFAULT,
    val lineWidthPx: Float = LIVE_MESH_LINE_WIDTH_DEFAULT_PX,
    val renderRejectedEdges: Boolean = false,
) {
    /** 선 폭만 허용 범위로 보정한 사본 */
    fun normalized(): LiveMeshDisplayOptions =
        copy(
            lineWidthPx = normalizeLiveMeshLineWidthPx(lineWidthPx),
        )
}

/** 라이브 격자망 선 폭 기본값 */
const val LIVE_MESH_LINE_WIDTH_DEFAULT_PX: Float = 5f

const val LIVE_MESH_LINE_WIDTH_MIN_PX: Float = 1f

/** 선 폭 상한 */
const val LIVE_MESH_LINE_WIDTH_MAX_PX: Float = 24f

/**
 * Applied after pressure scaling, so adaptive widths never fall below 3 px, even though plain
 * normalization allows 1 px.
 */
const val LIVE_MESH_LINE_WIDTH_THERMAL_FLOOR_PX: Float = 3f

const val LIVE_MESH_NODE_POINT_SIZE_PX: Float = 10f

const val LIVE_MESH_SHOW_MESH_DEFAULT: Boolean = true

const val LIVE_MESH_SHOW_NODES_DEFAULT: Boolean = false

const val LIVE_MESH_TRIANGLE_STRIDE: Int = 1

/** 삼각망 wireframe 깊이 바이어스(NDC/월드 미터) */
const val LIVE_MESH_WIREFRAME_DEPTH_BIAS_NDC: Float = 0.0015f

const val LIVE_MESH_WIREFRAME_DEPTH_BIAS_M: Float = 0f

/** 압력 단계별 확장 엣지 캡 */
const val LIVE_MESH_MAX_EXPANDED_EDGES: Int = 1_200
const val LIVE_MESH_MAX_EXPANDED_EDGES_WARM: Int = 1_200
const val LIVE_MESH_MAX_EXPANDED_EDGES_HOT: Int = 1_200
const val LIVE_MESH_MAX_EXPANDED_EDGES_CRITICAL: Int = 1_200

/** 선 폭 입력값을 [LIVE_MESH_LINE_WIDTH_MIN_PX]..[LIVE_MESH_LINE_WIDTH_MAX_PX] 범위로 정규화 */
fun normalizeLiveMeshLineWidthPx(raw: Float): Float =
    raw.coerceIn(LIVE_MESH_LINE_WIDTH_MIN_PX, LIVE_MESH_LINE_WIDTH_MAX_PX)

/**
 * Narrows to Float first, then applies the same 1..24 px clamp.
 */
fun normalizeLiveMeshLineWidthPx(raw: Double): Float =
    normalizeLiveMeshLineWidthPx(raw.toFloat())

/**
 * 메시 데이터가 있는데 격자망과 노드를 모두 숨기면 표면 대체 표시를 억제한다.
 */
fun liveMeshDisplaySuppressesSurfaceFallback(
    hasMeshData: Boolean,
    options: LiveMeshDisplayOptions,
): Boolean = hasMeshData && !options.showMesh && !options.showNodes
