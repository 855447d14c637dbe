/*
 * Implements QuickGeometryProvider as a server-executed provider; available stays false because
 * its setter is private and is never called here, and observe returns null for every input.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal class Da3QuickGeometryProvider : QuickGeometryProvider {
    override val providerId: String = "da3"
    override var available: Boolean = false
        private set
    override val unavailableReason: String? = "간략 3D는 서버 처리 후 확인합니다."
    val executionLocation: String = "server"

    override fun observe(input: GeometryInput): GeometryObservation? {
        return null
    }
}
