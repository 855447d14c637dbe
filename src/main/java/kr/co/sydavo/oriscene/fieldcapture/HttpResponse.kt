/*
 * Internal pair of an HTTP status code and body text.
 */
package kr.co.sydavo.oriscene.fieldcapture

internal data class HttpResponse(val code: Int, val body: String)
