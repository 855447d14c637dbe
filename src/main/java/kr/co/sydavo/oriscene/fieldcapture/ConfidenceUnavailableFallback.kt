/*
 * Enumerates two fallback options: allow depth only, or reject all.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class ConfidenceUnavailableFallback {
    ALLOW_DEPTH_ONLY,
    REJECT_ALL
}
