package kr.co.sydavo.oriscene.fieldcapture

/**
 * Only these two values exist, so branches on it must cover both.
 */
enum class SpatialProvenance {
  OBSERVED,
  ESTIMATED,
}
