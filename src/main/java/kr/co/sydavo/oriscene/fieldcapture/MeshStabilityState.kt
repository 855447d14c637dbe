/*
 * Lists three mesh stability states; each ordinal follows declaration order, starting at
 * PROVISIONAL.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class MeshStabilityState {
    PROVISIONAL,

    STABLE,

    RECONSTRUCTION_ELIGIBLE
}
