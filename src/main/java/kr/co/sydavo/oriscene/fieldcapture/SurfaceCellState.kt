/*
 * Quality labels a fused surface cell can hold, from unseen to well-observed.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class SurfaceCellState { GOOD, WEAK, CURRENT, UNKNOWN }
