/*
 * Turns one QuickGeometryInput into a LiveDepthMeshFrame for the model-backed provider.
 */
package kr.co.sydavo.oriscene.fieldcapture

interface SejongGeometryRuntime {
  fun generate(input: QuickGeometryInput): LiveDepthMeshFrame
}
