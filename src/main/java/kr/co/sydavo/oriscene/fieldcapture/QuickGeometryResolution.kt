/*
 * Holds a geometry grid size as counts of rows and columns.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class QuickGeometryResolution(
    val rows: Int,
    val columns: Int,
)
