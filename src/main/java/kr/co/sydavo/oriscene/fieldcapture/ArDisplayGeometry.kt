package kr.co.sydavo.oriscene.fieldcapture

/**
 * Plain value holder; rotation, width and height are not range-checked.
 */
data class ArDisplayGeometry(val rotation: Int, val width: Int, val height: Int)
