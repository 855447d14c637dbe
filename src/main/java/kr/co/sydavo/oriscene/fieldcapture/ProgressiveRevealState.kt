/*
 * Collects voxels that pass ReconstructionReadyEvidence.isPreviewEligible into opened regions,
 * keyed by WorldVoxelKey. Each region keeps the voxel's mean position at first opening and the
 * configured voxel size. Regions are never updated or removed except by clear. The LinkedHashMap
 * keeps the order in which regions were opened.
 */
package kr.co.sydavo.oriscene.fieldcapture

/** 미리보기 조건을 만족한 voxel을 '열린' 영역으로 누적한다 (점진적 공개). */
internal class ProgressiveRevealState(private val voxelSizeMeters: Float = 0.05f) {
    init { require(voxelSizeMeters > 0f) }

    private val openedRegions = LinkedHashMap<WorldVoxelKey, OpenedWorldRegion>()

    fun update(snapshot: WorldEvidenceSnapshot, allowNewEvidence: Boolean): Int {
        // Returns the number of keys added, and keys that are already open are skipped.
        if (!allowNewEvidence) return 0
        var newlyOpened = 0
        for (voxel in snapshot.voxels) {
            if (ReconstructionReadyEvidence.isPreviewEligible(voxel) && !openedRegions.containsKey(voxel.key)) {
                openedRegions[voxel.key] = OpenedWorldRegion(
                    voxel.key,
                    voxel.meanPosition,
                    voxelSizeMeters
                )
                newlyOpened += 1
            }
        }
        return newlyOpened
    }

    fun regions(): List<OpenedWorldRegion> = openedRegions.values.toList()
    fun openedKeys(): Set<WorldVoxelKey> = openedRegions.keys.toHashSet()
    fun worldPoints(): List<WorldPoint3> = openedRegions.values.map { it.center }
    fun size(): Int = openedRegions.size
    fun clear() { openedRegions.clear() }
}
