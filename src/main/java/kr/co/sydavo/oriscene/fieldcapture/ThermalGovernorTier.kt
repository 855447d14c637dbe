/*
 * Four governor levels, declared from NORMAL to SEVERE, that tag each ThermalGovernorBudget.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class ThermalGovernorTier {
    NORMAL,
    WARM,
    HOT,
    SEVERE,
}
