/*
 * Maps each EvidenceQualityState to user-facing Korean copy and to per-channel line scale factors,
 * and folds a style's alpha scale into a final wireframe alpha. Both mappers are exhaustive when
 * expressions over the same five states, so adding a state needs a branch in each before the code
 * compiles.
 */
package kr.co.sydavo.oriscene.fieldcapture

fun evidenceQualityCopy(state: EvidenceQualityState): EvidenceQualityCopy = when (state) {
    EvidenceQualityState.UNOBSERVED -> EvidenceQualityCopy(
        labelKorean = "관측 없음",
        guidanceKorean = "표면을 천천히 비춰 관측을 시작하세요.",
    )
    EvidenceQualityState.CRITICAL -> EvidenceQualityCopy(
        labelKorean = "근거 부족",
        guidanceKorean = "카메라를 천천히 이동해 같은 표면을 다시 관측하세요.",
    )
    EvidenceQualityState.WARNING -> EvidenceQualityCopy(
        labelKorean = "추가 관측 필요",
        guidanceKorean = "다른 각도와 거리에서 표면을 더 관측하세요.",
    )
    EvidenceQualityState.GOOD -> EvidenceQualityCopy(
        labelKorean = "관측 근거 양호",
        guidanceKorean = "여러 시점의 관측 근거가 충분합니다. 현장 검증은 별도입니다.",
    )
    EvidenceQualityState.LIMITED -> EvidenceQualityCopy(
        labelKorean = "추적 제한",
        guidanceKorean = "카메라 추적이 안정되면 관측을 계속하세요.",
    )
}

/**
 * Alpha scale rises from UNOBSERVED 0.42 through CRITICAL 0.58 and WARNING 0.75 to GOOD 0.95, with
 * LIMITED at 0.5, and only UNOBSERVED keeps all three colour scales at 1.
 */
fun wireframeLineStyle(state: EvidenceQualityState): WireframeLineStyle = when (state) {
    EvidenceQualityState.UNOBSERVED -> WireframeLineStyle(
        redScale = 1f,
        greenScale = 1f,
        blueScale = 1f,
        alphaScale = 0.42f,
    )
    EvidenceQualityState.CRITICAL -> WireframeLineStyle(
        redScale = 1f,
        greenScale = 0.88f,
        blueScale = 0.78f,
        alphaScale = 0.58f,
    )
    EvidenceQualityState.WARNING -> WireframeLineStyle(
        redScale = 0.9f,
        greenScale = 0.96f,
        blueScale = 1f,
        alphaScale = 0.75f,
    )
    EvidenceQualityState.GOOD -> WireframeLineStyle(
        redScale = 0.84f,
        greenScale = 1f,
        blueScale = 0.94f,
        alphaScale = 0.95f,
    )
    EvidenceQualityState.LIMITED -> WireframeLineStyle(
        redScale = 0.84f,
        greenScale = 0.88f,
        blueScale = 1f,
        alphaScale = 0.5f,
    )
}

/**
 * All four scales are 1, so this style's alpha scale leaves the product in composedWireframeAlpha
 * unchanged.
 */
fun legacyWireframeLineStyle(): WireframeLineStyle = WireframeLineStyle(
    redScale = 1f,
    greenScale = 1f,
    blueScale = 1f,
    alphaScale = 1f,
)

/**
 * Multiplies the three factors and clamps to 0..1. For example, vertex 0.8 with WARNING's 0.75 and
 * runtime 1 gives 0.6, while runtime 2 gives 1.2, which is clamped to 1.
 */
fun composedWireframeAlpha(
    vertexAlpha: Float,
    style: WireframeLineStyle,
    runtimeAlphaScale: Float,
): Float = (vertexAlpha * style.alphaScale * runtimeAlphaScale).coerceIn(0f, 1f)
