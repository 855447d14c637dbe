/*
 * Classifies a reconstruction for display as missing, insufficient or eligible.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class ReconstructionDisplayClass {
    MISSING,
    INSUFFICIENT,
    ELIGIBLE
}
