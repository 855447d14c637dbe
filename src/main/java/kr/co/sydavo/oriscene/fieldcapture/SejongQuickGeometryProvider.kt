/*
 * Implements QuickGeometryProvider by delegating every call to its own Da3QuickGeometryProvider.
 */
package kr.co.sydavo.oriscene.fieldcapture

class SejongQuickGeometryProvider : QuickGeometryProvider by Da3QuickGeometryProvider()
