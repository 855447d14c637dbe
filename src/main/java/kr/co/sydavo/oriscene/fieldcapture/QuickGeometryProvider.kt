package kr.co.sydavo.oriscene.fieldcapture

/**
 * observe takes GeometryInput, which is a different type from QuickGeometryInput.
 */
interface QuickGeometryProvider {
    val providerId: String
    val available: Boolean
    val unavailableReason: String?

    fun observe(input: GeometryInput): GeometryObservation?
}
