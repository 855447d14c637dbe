/*
 * Maps the device thermal state and the measured mesh-update and draw-frame times to one pressure
 * level. From that level it derives a scaled line width, a GPU upload mode and an edge budget, and
 * evaluate packs them into a LiveMeshAdaptiveResult. evaluate normalizes the user options, calls
 * pressureLevel, then passes the level to each helper. The object keeps no state between calls.
 * Separate helpers combine stride values and turn hide-reason codes into Korean labels.
 */
package kr.co.sydavo.oriscene.fieldcapture

/**
 * 열·지연 기반 라이브 메시 적응 정책.
 */
object LiveMeshAdaptivePolicy {
    /**
     * Thresholds are in milliseconds. Each pair gives the WARM and HOT cut-offs, and 1.5 times the
     * HOT value marks CRITICAL: 82.5 ms for mesh updates and 33 ms for draw frames.
     */
    const val MESH_UPDATE_WARM_MS: Double = 28.0
    const val MESH_UPDATE_HOT_MS: Double = 55.0
    const val DRAW_FRAME_WARM_MS: Double = 14.0
    const val DRAW_FRAME_HOT_MS: Double = 22.0

    fun evaluate(input: LiveMeshAdaptiveInput): LiveMeshAdaptiveResult {
        val user = input.userOptions.normalized()
        val pressure = pressureLevel(input.thermalState, input.meshUpdateMs, input.drawFrameMs)
        val lineWidth = lineWidthForPressure(user.lineWidthPx, pressure)
        val gpuMode = gpuModeForPressure(pressure)
        val strideMultiplier = 1
        val thinPreferred = false
        val maxEdges = maxExpandedEdgesForPressure(pressure)
        val sparseStatus = false
        return LiveMeshAdaptiveResult(
            effectiveOptions = user.copy(lineWidthPx = lineWidth).normalized(),
            gpuUploadMode = gpuMode,
            strideMultiplier = strideMultiplier,
            pressureLevel = pressure,
            thinLinesPreferred = thinPreferred,
            maxExpandedEdges = maxEdges,
            adaptiveSparseStatus = sparseStatus,
        )
    }

    fun pressureLevel(
        thermalState: String,
        meshUpdateMs: Double?,
        drawFrameMs: Double? = null,
    ): LiveMeshPressureLevel {
        val thermal = thermalPressure(thermalState)
        val mesh = latencyPressure(meshUpdateMs, MESH_UPDATE_WARM_MS, MESH_UPDATE_HOT_MS)
        val draw = latencyPressure(drawFrameMs, DRAW_FRAME_WARM_MS, DRAW_FRAME_HOT_MS)
        // The worst of the three readings wins. For example, a cool thermal state with a 60 ms
        // mesh update still gives HOT.
        return maxPressure(thermal, maxPressure(mesh, draw))
    }

    /**
     * Matching ignores case, and any state not listed counts as COOL.
     */
    private fun thermalPressure(thermalState: String): LiveMeshPressureLevel =
        when (thermalState.lowercase()) {
            "shutdown", "critical", "emergency" -> LiveMeshPressureLevel.CRITICAL
            "severe", "serious" -> LiveMeshPressureLevel.HOT
            "fair", "moderate", "light" -> LiveMeshPressureLevel.WARM
            else -> LiveMeshPressureLevel.COOL
        }

    private fun latencyPressure(
        ms: Double?,
        warmMs: Double,
        hotMs: Double,
    ): LiveMeshPressureLevel {
        // A missing, NaN, infinite or negative time is read as no load, not as an error.
        if (ms == null || !ms.isFinite() || ms < 0) return LiveMeshPressureLevel.COOL
        return when {
            // Checks run from the highest band down, so the first match is the strongest level.
            // For example, 30 ms fails 82.5 and 55, then passes 28 and gives WARM.
            ms >= hotMs * 1.5 -> LiveMeshPressureLevel.CRITICAL
            ms >= hotMs -> LiveMeshPressureLevel.HOT
            ms >= warmMs -> LiveMeshPressureLevel.WARM
            else -> LiveMeshPressureLevel.COOL
        }
    }

    private fun lineWidthForPressure(
        userWidthPx: Float,
        pressure: LiveMeshPressureLevel,
    ): Float {
        val scale =
            when (pressure) {
                LiveMeshPressureLevel.COOL -> 1.0f
                LiveMeshPressureLevel.WARM -> 0.9f
                LiveMeshPressureLevel.HOT -> 0.8f
                LiveMeshPressureLevel.CRITICAL -> 0.7f
            }
        // The scaled width is clamped to 1..24 and then raised to the 3 px floor. For example, 2
        // px under WARM gives 1.8, then 3, so the result is always at least 3 px.
        return (normalizeLiveMeshLineWidthPx(userWidthPx * scale)).coerceAtLeast(LIVE_MESH_LINE_WIDTH_THERMAL_FLOOR_PX).coerceAtMost(LIVE_MESH_LINE_WIDTH_MAX_PX)
    }

    private fun maxExpandedEdgesForPressure(pressure: LiveMeshPressureLevel): Int =
        TriangleCoherentLod.coherentEdgeBudget(LIVE_MESH_MAX_EXPANDED_EDGES)

    private fun gpuModeForPressure(pressure: LiveMeshPressureLevel): CapturePerformanceMode =
        when (pressure) {
            // COOL and WARM keep the balanced mode, while HOT and CRITICAL switch to the
            // constrained mode.
            LiveMeshPressureLevel.COOL -> CapturePerformanceMode.BALANCED
            LiveMeshPressureLevel.WARM -> CapturePerformanceMode.BALANCED
            LiveMeshPressureLevel.HOT -> CapturePerformanceMode.CONSTRAINED
            LiveMeshPressureLevel.CRITICAL -> CapturePerformanceMode.CONSTRAINED
        }

    private fun maxPressure(
        a: LiveMeshPressureLevel,
        b: LiveMeshPressureLevel,
    ): LiveMeshPressureLevel = if (a.ordinal >= b.ordinal) a else b

    /** 기본 stride와 배수를 각각 최소 1로 보정해 곱한다. */
    fun applyStrideMultiplier(
        baseStride: Int,
        multiplier: Int,
    ): Int = baseStride.coerceAtLeast(1) * multiplier.coerceAtLeast(1)

    fun meshHideReasonKorean(reason: String?): String? {
        // Null or blank input gives null. Each known reason code has its own label, and any other
        // code gets a fallback label.
        if (reason.isNullOrBlank()) return null
        return when (reason) {
            "NO_MESH_DATA" -> "격자망 데이터 없음"
            "ADAPTIVE_SPARSE" -> "성긴 격자"
            "THERMAL_THIN_LINES" -> "얇은 선으로 표시"
            "THICK_EXPAND_FAILED_FALLBACK_LINES" -> "표시 오류·얇은 선으로 표시"
            "THICK_EXPAND_OOM_FALLBACK_LINES" -> "메모리 부족·얇은 선으로 표시"
            "NO_PROGRAM" -> "격자망 렌더러 오류"
            "GPU_UPLOAD_THROTTLED" -> "격자망 표시 중"
            "USER_HIDDEN" -> "격자망 숨김(설정)"
            else -> "격자망 미표시"
        }
    }
}
