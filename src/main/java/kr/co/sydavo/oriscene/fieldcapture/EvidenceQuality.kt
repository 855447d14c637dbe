package kr.co.sydavo.oriscene.fieldcapture

/**
 * The exhaustive when forces new states to get text. GOOD's text states that field verification is
 * separate from evidence quality.
 */
fun evidenceQualityCopy(state: EvidenceQualityState): EvidenceQualityCopy = when (state) {
    EvidenceQualityState.UNOBSERVED -> EvidenceQualityCopy(
        title = "관측 없음",
        explanation = "표면을 천천히 비춰 관측을 시작하세요.",
    )
    EvidenceQualityState.CRITICAL -> EvidenceQualityCopy(
        title = "근거 부족",
        explanation = "카메라를 천천히 이동해 같은 표면을 다시 관측하세요.",
    )
    EvidenceQualityState.WARNING -> EvidenceQualityCopy(
        title = "추가 관측 필요",
        explanation = "다른 각도와 거리에서 표면을 더 관측하세요.",
    )
    EvidenceQualityState.GOOD -> EvidenceQualityCopy(
        title = "관측 근거 양호",
        explanation = "여러 시점의 관측 근거가 충분합니다. 현장 검증은 별도입니다.",
    )
    EvidenceQualityState.LIMITED -> EvidenceQualityCopy(
        title = "추적 제한",
        explanation = "카메라 추적이 안정되면 관측을 계속하세요.",
    )
}

/**
 * alphaScale rises with quality: 0.42 UNOBSERVED, 0.5 LIMITED, 0.58 CRITICAL, 0.75 WARNING, 0.95
 * GOOD.
 */
fun wireframeLineStyle(state: EvidenceQualityState): WireframeLineStyle = when (state) {
    EvidenceQualityState.UNOBSERVED -> WireframeLineStyle(
        red = 1f,
        green = 1f,
        blue = 1f,
        alphaScale = 0.42f,
    )
    EvidenceQualityState.CRITICAL -> WireframeLineStyle(
        red = 1f,
        green = 0.88f,
        blue = 0.78f,
        alphaScale = 0.58f,
    )
    EvidenceQualityState.WARNING -> WireframeLineStyle(
        red = 0.9f,
        green = 0.96f,
        blue = 1f,
        alphaScale = 0.75f,
    )
    EvidenceQualityState.GOOD -> WireframeLineStyle(
        red = 0.84f,
        green = 1f,
        blue = 0.94f,
        alphaScale = 0.95f,
    )
    EvidenceQualityState.LIMITED -> WireframeLineStyle(
        red = 0.84f,
        green = 0.88f,
        blue = 1f,
        alphaScale = 0.5f,
    )
}

/**
 * White with alphaScale 1, so only vertex and runtime alpha affect the line.
 */
fun legacyWireframeLineStyle(): WireframeLineStyle = WireframeLineStyle(
    red = 1f,
    green = 1f,
    blue = 1f,
    alphaScale = 1f,
)

/**
 * The product is clamped. For example, 0.8 × 0.95 × 1.5 = 1.14 becomes 1.0, and any negative
 * factor gives 0.
 */
fun composedWireframeAlpha(
    vertexAlpha: Float,
    style: WireframeLineStyle,
    runtimeAlphaScale: Float,
): Float = (vertexAlpha * style.alphaScale * runtimeAlphaScale).coerceIn(0f, 1f)
