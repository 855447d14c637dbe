package kr.co.sydavo.oriscene.fieldcapture

private data class HttpResponse(val code: Int, val body: String)
