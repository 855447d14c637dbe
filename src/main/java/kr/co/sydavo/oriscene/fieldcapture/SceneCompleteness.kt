/*
 * Completeness levels of a scene, each with its serialized wire string.
 */
package kr.co.sydavo.oriscene.fieldcapture

enum class SceneCompleteness(val wireValue: String) { UNKNOWN("unknown"), PARTIAL("partial"), TARGET_COMPLETE("target-complete") }
