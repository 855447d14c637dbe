/*
 * Enumerates the five quality levels that evidence can be given.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class EvidenceQualityState {
    UNOBSERVED,
    CRITICAL,
    WARNING,
    GOOD,
    LIMITED
}
