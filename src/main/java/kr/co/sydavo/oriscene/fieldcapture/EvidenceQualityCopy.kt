/*
 * Holds a Korean label and Korean guidance text as an immutable value pair.
 */
package kr.co.sydavo.oriscene.fieldcapture

data class EvidenceQualityCopy(
    val labelKorean: String,
    val guidanceKorean: String,
)
