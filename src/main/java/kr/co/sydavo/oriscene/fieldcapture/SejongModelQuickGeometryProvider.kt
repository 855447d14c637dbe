/*
 * Wraps a Da3ModelQuickGeometryProvider built with the fixed id "sejong-da3", and forwards its
 * descriptor and generate calls to it unchanged.
 */
package kr.co.sydavo.oriscene.fieldcapture

class SejongModelQuickGeometryProvider(
  modelVersion: String,
  licenseApproved: Boolean,
  runtime: SejongGeometryRuntime,
) {
  private val delegate = Da3ModelQuickGeometryProvider(modelVersion, licenseApproved, runtime, "sejong-da3")
  val descriptor: QuickGeometryProviderDescriptor = delegate.descriptor

  fun generate(input: QuickGeometryInput): QuickGeometryResult = delegate.generate(input)
}
