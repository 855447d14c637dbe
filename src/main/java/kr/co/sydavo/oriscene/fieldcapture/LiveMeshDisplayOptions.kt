package kr.co.sydavo.oriscene.fieldcapture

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
