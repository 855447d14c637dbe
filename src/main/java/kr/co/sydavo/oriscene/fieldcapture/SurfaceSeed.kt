/*
 * Seed choices for the selector: a tap at normalized screen coordinates, or the nearby
 * stable-depth cell.
 */
package kr.co.sydavo.oriscene.fieldcapture

sealed interface SurfaceSeed {
    data class Tap(val normalizedX: Float, val normalizedY: Float) : SurfaceSeed {
        init {
            // Values outside these ranges throw IllegalArgumentException at construction.
            require(normalizedX in 0f..1f && normalizedY in 0f..1f)
        }
    }

    data class CenterStableDepth(val maximumRadiusCells: Int = 3) : SurfaceSeed {
        init {
            require(maximumRadiusCells >= 0)
        }
    }
}
