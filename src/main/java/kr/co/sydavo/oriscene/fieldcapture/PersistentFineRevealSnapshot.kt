/*
 * Holds the accumulated reveal points for one epoch; construction fails unless the positions form
 * whole xyz triples.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class PersistentFineRevealSnapshot(
    val worldFrameEpoch: Int,
    val worldPositions: FloatArray,
    val addedPointCount: Int,
    val saturated: Boolean,
) {
    init {
        require(worldPositions.size % 3 == 0)
    }

    val pointCount: Int
        get() = worldPositions.size / 3
}
