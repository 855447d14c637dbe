/*
 * Bundles view and projection matrices with display rotation; projectWorldPoint requires each
 * matrix to hold 16 column-major elements.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal data class CoverageProjection(
    val viewMatrix: FloatArray,
    val projectionMatrix: FloatArray,
    val displayRotation: CoverageDisplayRotation,
)
