package kr.co.sydavo.oriscene.fieldcapture

/**
 * 트래킹 전용 폴백. geometry observation 을 절대 발행하지 않는다.
 */
class TrackingOnlyGeometryProvider : QuickGeometryProvider {
    override val providerId: String = "tracking-only"
    /**
     * Reports available even though observe always returns null; unavailableReason describes that
     * empty output.
     */
    override val available: Boolean = true
    override val unavailableReason: String = "Tracking only; no surface geometry output."

    override fun observe(input: GeometryInput): GeometryObservation? {
        // 의도적으로 항상 null. 트래킹만 살리고 표면 형상은 만들지 않는다.
        return null
    }
}
