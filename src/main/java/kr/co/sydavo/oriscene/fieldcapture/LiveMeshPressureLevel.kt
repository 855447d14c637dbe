/*
 * Declares four pressure levels, COOL, WARM, HOT and CRITICAL, in that order.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class LiveMeshPressureLevel {
    COOL,
    WARM,
    HOT,
    CRITICAL,
}
