/*
 * Pairs the provider's descriptor with an optional mesh frame and error code.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class QuickGeometryResult(
    val descriptor: QuickGeometryProviderDescriptor,
    val frame: LiveDepthMeshFrame?,
    val errorCode: String? = null,
)
