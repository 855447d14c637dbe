package kr.co.sydavo.oriscene.fieldcapture

/** 캡처 중 AR 가이드 표현 — 격자망(mesh)과 카메라 화면 wire-grid를 분리. */
enum class LiveMeshGuideMode {
    /** 기본: 완성 영역 표시만(화면 격자 없음). */
    COMPLETED_ONLY,
    /** 화면 격자와 완성 영역 표시 모두. */
    GRID_AND_COMPLETED,
    /** 격자망 없이 카메라 화면 위 wire-grid만. */
    GRID_ON_CAMERA,
    /** 가이드 오버레이 없음. */
    CAMERA_ONLY,
    ;
    /**
     * COMPLETED_ONLY draws no screen grid, and CAMERA_ONLY draws neither overlay.
     */
    fun showsCompletionReveal(): Boolean =
        this == COMPLETED_ONLY || this == GRID_AND_COMPLETED
    fun showsScreenGrid(): Boolean =
        this == GRID_AND_COMPLETED || this == GRID_ON_CAMERA
    companion object {
        /**
         * Input is trimmed and lowercased, and hyphen and underscore spellings both match. Null,
         * empty or unknown values fall back to COMPLETED_ONLY.
         */
        fun fromWire(raw: String?): LiveMeshGuideMode =
            when (raw?.trim()?.lowercase()) {
                "grid-on-camera", "grid_on_camera", "grid", "wire_grid", "wire-grid" ->
                    GRID_ON_CAMERA
                "grid_and_completed", "grid-and-completed", "both" -> GRID_AND_COMPLETED
                "camera", "camera-only", "camera_only", "none", "original" -> CAMERA_ONLY
                else -> COMPLETED_ONLY
            }
    }
}
