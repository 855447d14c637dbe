/*
 * Sends JSON and streamed binary requests to one fixed origin with a bearer token, refreshing the
 * token first when AuthState asks for it and retrying exactly once after a 401. requestJson and
 * putChunkStreamed both end in executeStreamed, with byte-array bodies going through execute
 * first. Every response passes through parseJsonResponse, which returns the JSON payload or throws
 * BackgroundUploadException carrying a failure code and a permanent flag. refresh posts the
 * refresh token without an Authorization header and hands the parsed reply to auth.update. The
 * base URL is checked in init, so construction throws for a disallowed origin.
 */
package kr.co.sydavo.oriscene.fieldcapture

import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal class UploadHttpClient(
    baseUrl: String,
    private val auth: AuthState,
    allowInsecureHttp: Boolean = false,
) {
    private val origin = baseUrl.trimEnd('/')

    init {
        if (!BackgroundUploadCoordinator.isAllowedUploadBaseUrl(origin, allowInsecureHttp)) {
            throw BackgroundUploadException(
                "BACKGROUND_UPLOAD_HTTPS_REQUIRED",
                "ORISCENE background upload requires HTTPS unless allowInsecureHttp=true.",
                permanent = true,
            )
        }
    }

    fun requestJson(
        method: String,
        path: String,
        body: JSONObject?,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject {
        if (auth.needsRefresh()) {
            refresh()
        }
        val bodyBytes = body?.toString()?.toByteArray(Charsets.UTF_8)
        var response = execute(method, path, bodyBytes, headers)
        // Only one retry is made; a second 401 reaches parseJsonResponse and throws, and refresh
        // itself throws if the refresh call fails.
        if (response.code == 401) {
            refresh()
            val retryBodyBytes = body?.toString()?.toByteArray(Charsets.UTF_8)
            response = execute(method, path, retryBodyBytes, headers)
        }
        return parseJsonResponse(response)
    }

    fun putChunkStreamed(
        path: String,
        contentLength: Int,
        digest: String,
        writeBody: (OutputStream) -> Unit,
    ) {
        if (auth.needsRefresh()) {
            refresh()
        }
        val headers = mapOf("Content-Type" to "application/octet-stream", "Content-SHA256" to digest)
        var response = executeStreamed("PUT", path, contentLength, headers, writeBody)
        if (response.code == 401) {
            refresh()
            // writeBody runs again on retry, so the caller's lambda must be able to write the same
            // bytes a second time rather than drain a one-shot stream.
            response = executeStreamed("PUT", path, contentLength, headers, writeBody)
        }
        // The parsed payload is discarded; the call is kept for its exception on a non-2xx status
        // or invalid JSON.
        parseJsonResponse(response)
    }

    private fun refresh() {
        // The refresh request gets no 401 retry of its own, and auth.update receives the whole
        // response object.
        val body = JSONObject().put("refreshToken", auth.refreshToken).toString().toByteArray(Charsets.UTF_8)
        val response = execute("POST", "/api/auth/refresh", body, emptyMap(), includeAuthorization = false)
        auth.update(parseJsonResponse(response))
    }

    private fun execute(
        method: String,
        path: String,
        body: ByteArray?,
        headers: Map<String, String>,
        includeAuthorization: Boolean = true,
    ): HttpResponse {
        // A null body yields a null writer, which later skips doOutput and the Content-Type
        // default entirely.
        val writeBody = body?.let { bytes ->
            { output: OutputStream -> output.write(bytes) }
        }
        // Without a body, contentLength is -1, so fixed-length streaming mode is not set.
        return executeStreamed(
            method = method,
            path = path,
            contentLength = body?.size ?: -1,
            headers = headers,
            writeBody = writeBody,
            includeAuthorization = includeAuthorization,
            defaultJsonContentType = body != null,
        )
    }

    private fun executeStreamed(
        method: String,
        path: String,
        contentLength: Int,
        headers: Map<String, String>,
        writeBody: ((OutputStream) -> Unit)?,
        includeAuthorization: Boolean = true,
        defaultJsonContentType: Boolean = false,
    ): HttpResponse {
        val connection = (URL("$origin$path").openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = method
            // Redirects are not followed, so a 3xx comes back as its own code and
            // parseJsonResponse reports it as a failure such as BACKGROUND_UPLOAD_HTTP_302.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = 120_000
            connection.setRequestProperty("Accept", "application/json")
            if (includeAuthorization) {
                connection.setRequestProperty("Authorization", "Bearer ${auth.accessToken}")
            }
            // Caller headers are applied after Accept and Authorization, so a header with the same
            // name replaces those values.
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (writeBody != null) {
                // An explicit Content-Type from the caller wins over the JSON default.
                if (defaultJsonContentType && !headers.containsKey("Content-Type")) {
                    connection.setRequestProperty("Content-Type", "application/json")
                }
                connection.doOutput = true
                // In fixed-length mode, writeBody must write exactly contentLength bytes, or
                // HttpURLConnection raises an IOException.
                if (contentLength >= 0) {
                    connection.setFixedLengthStreamingMode(contentLength)
                }
                connection.outputStream.use { output -> writeBody(output) }
            }
            val code = connection.responseCode
            // errorStream can be null, for example when the error has no body; the text then
            // becomes empty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { input -> input.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            return HttpResponse(code, text)
        } finally {
            // disconnect runs even when writing or reading throws.
            connection.disconnect()
        }
    }

    private fun parseJsonResponse(response: HttpResponse): JSONObject {
        val payload = try {
            // A blank body becomes an empty object, so an empty 2xx reply returns {}.
            if (response.body.isBlank()) JSONObject() else JSONObject(response.body)
        } catch (error: Exception) {
            throw BackgroundUploadException(
                "BACKGROUND_UPLOAD_RESPONSE_INVALID",
                "서버가 올바른 JSON을 반환하지 않았습니다 (${response.code}).",
                error,
            )
        }
        if (response.code !in 200..299) {
            val serverError = payload.optJSONObject("error")
            // With no server error code, a 500 becomes "BACKGROUND_UPLOAD_HTTP_500", which is not
            // permanent.
            val code = serverError?.optString("code")?.takeIf { it.isNotBlank() }
                ?: "BACKGROUND_UPLOAD_HTTP_${response.code}"
            // Example: a 422 whose server code is "X" is permanent and is thrown as
            // "PRESERVED_NEEDS_REPAIR:X". BACKGROUND_UPLOAD_CONFIG_INVALID is also permanent but
            // keeps its bare code.
            val permanent = code == "BACKGROUND_UPLOAD_HTTPS_REQUIRED" ||
                code == "BACKGROUND_UPLOAD_CONFIG_INVALID" ||
                response.code == 413 ||
                response.code == 415 ||
                response.code == 422 ||
                code.startsWith("UPLOAD_TOO_LARGE") ||
                code.startsWith("UPLOAD_EXTENSION_NOT_ALLOWED") ||
                code.startsWith("UPLOAD_CONTENT_TYPE_NOT_ALLOWED") ||
                code.startsWith("UPLOAD_HASH_MISMATCH") ||
                code.startsWith("INVALID_CAPTURE_FILE_ROLE") ||
                code.startsWith("CAPTURE_FILE_ROLE_MISMATCH")
            // 413/415/422 및 업로드 거부 코드는 PRESERVED_NEEDS_REPAIR 접두사로 표시한다.
            val failureCode = if (
                response.code == 413 ||
                response.code == 415 ||
                response.code == 422 ||
                code.startsWith("UPLOAD_TOO_LARGE") ||
                code.startsWith("UPLOAD_EXTENSION_NOT_ALLOWED") ||
                code.startsWith("UPLOAD_CONTENT_TYPE_NOT_ALLOWED") ||
                code.startsWith("UPLOAD_HASH_MISMATCH") ||
                code.startsWith("INVALID_CAPTURE_FILE_ROLE") ||
                code.startsWith("CAPTURE_FILE_ROLE_MISMATCH")
            ) {
                "PRESERVED_NEEDS_REPAIR:$code"
            } else {
                code
            }
            // The fallback message embeds the HTTP status.
            val message = serverError?.optString("message")?.takeIf { it.isNotBlank() }
                ?: "서버 요청이 실패했습니다 (${response.code})."
            throw BackgroundUploadException(failureCode, message, permanent = permanent)
        }
        return payload
    }
}
