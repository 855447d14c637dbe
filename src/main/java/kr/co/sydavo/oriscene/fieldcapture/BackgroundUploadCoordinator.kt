/*
 * Runs one background upload per local session through WorkManager and reports its outcome through
 * a promise. run checks the config, reuses a matching result left by an earlier run, saves any
 * supplied tokens to the auth store, writes a redacted descriptor file and enqueues unique work
 * that receives the descriptor's path. A main-thread LiveData observer forwards worker progress to
 * onProgress and settles the promise once the work is finished. cancel and that observer share the
 * cancelledSessions set, and the auth methods keep tokens and a pending auth update in one
 * preference store.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.Observer
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import expo.modules.kotlin.Promise
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

object BackgroundUploadCoordinator {
  /**
   * Two store names: the encrypted store is tried first, and this plain one is used only when the
   * encrypted store cannot be created.
   */
  private const val AUTH_PREFERENCES = "oriscene-background-upload-auth"
  private const val AUTH_PREFERENCES_SECURE = "oriscene-background-upload-auth-secure"
  private const val AUTH_VAULT_ACCESS = "vault.accessToken"
  private const val AUTH_VAULT_REFRESH = "vault.refreshToken"
  private const val AUTH_VAULT_EXPIRES = "vault.expiresAt"
  private const val AUTH_UPDATE_KEY = "latest"
  /**
   * Ids whose cancel was requested; the observer consumes an id to report a finished run as a user
   * cancellation, and the set is wrapped as synchronized so concurrent adds and removes stay
   * consistent.
   */
  private val cancelledSessions = Collections.synchronizedSet(mutableSetOf<String>())

  internal fun safeSessionId(localSessionId: String) =
    localSessionId.trim().replace(Regex(""), "_")

  /**
   * The enqueue, the tag and cancelUniqueWork all use this name, so each session maps to one
   * unique work chain.
   */
  internal fun uniqueWorkName(localSessionId: String) =
    "oriscene-background-upload-${safeSessionId(localSessionId)}"

  /**
   * Returns right after enqueuing; the promise is settled by validation, by a reused result, or
   * later by the observer.
   */
  fun run(context: Context, rawConfig: Map<String, Any?>, onProgress: (Map<String, Any?>) -> Unit, promise: Promise) {
    val config = JSONObject(rawConfig)
    val localSessionId = config.optString("localSessionId").trim()
    if (localSessionId.isEmpty()) {
      promise.reject("BACKGROUND_UPLOAD_CONFIG_INVALID", "localSessionId is required.", null)
      return
    }
    val baseUrl = config.optString("baseUrl").trimEnd(*charArrayOf())
    val allowInsecureHttp = config.optBoolean("allowInsecureHttp", false)
    if (!isAllowedUploadBaseUrl(baseUrl, allowInsecureHttp)) {
      promise.reject("BACKGROUND_UPLOAD_HTTPS_REQUIRED", "ORISCENE background upload requires HTTPS unless allowInsecureHttp=true.", null)
      return
    }
    // Clears a flag left by an earlier cancel of this session so this run's outcome is not
    // reported as cancelled.
    cancelledSessions.remove(localSessionId)
    val dir = File(context.filesDir, "oriscene-background-upload").apply { mkdirs() }
    val safeId = safeSessionId(localSessionId)
    val descriptor = File(dir, "$safeId.json")
    val result = File(dir, "$safeId-result.json")
    // The descriptor carries resultPath, the file the observer reads when the work succeeds.
    config.put("descriptorPath", descriptor.absolutePath)
    config.put("resultPath", result.absolutePath)
    // A leftover result is reused only if it matches this request's local session, remote session,
    // idempotency epoch and capture generation; otherwise, or if it cannot be parsed, the upload
    // is enqueued again.
    if (result.isFile) {
      try {
        val completedResult = JSONObject(result.readText())
        val requestedRemoteSessionId = config.optString("remoteSessionId", "")
        val requestedIdempotencyEpoch = config.optInt("idempotencyEpoch", 0)
        val requestedCaptureGeneration = config.optInt("captureGeneration", 1)
        // Missing request fields default to empty, 0 and 1, while missing result fields read as
        // empty and -1, so a result without these fields is compared using those values.
        val sameRequest = reusableBackgroundUploadResultMatches(
          expectedLocalSessionId = localSessionId,
          expectedRemoteSessionId = requestedRemoteSessionId,
          expectedIdempotencyEpoch = requestedIdempotencyEpoch,
          expectedCaptureGeneration = requestedCaptureGeneration,
          resultLocalSessionId = completedResult.optString("localSessionId", ""),
          resultRemoteSessionId = completedResult.optString("remoteSessionId", ""),
          resultIdempotencyEpoch = completedResult.optInt("idempotencyEpoch", -1),
          resultCaptureGeneration = completedResult.optInt("captureGeneration", -1),
        )
        if (sameRequest) {
          promise.resolve(completedResult.toMap())
          descriptor.delete()
          result.delete()
          return
        }
      } catch (error: Exception) {
        Log.w("ORISCENE_UPLOAD", "Ignoring invalid persisted upload result", error)
      }
    }
    val initialAccessToken = config.optString("accessToken", "")
    val initialRefreshToken = config.optString("refreshToken", "")
    val initialExpiresAt = config.optLong("expiresAt", 0L)
    // Tokens are stored only when both are non-empty; otherwise the store keeps what an earlier
    // run or storeAuthUpdate wrote.
    if (initialAccessToken.isNotEmpty() && initialRefreshToken.isNotEmpty()) {
      persistAuthVault(context, initialAccessToken, initialRefreshToken, initialExpiresAt)
    }
    val workManager = WorkManager.getInstance(context)
    val workName = uniqueWorkName(localSessionId)
    // The unmatched old result is removed before enqueueing so the observer cannot read it as this
    // run's outcome.
    result.delete()
    // Credentials are kept in the auth vault; the descriptor on disk only carries the redacted config.
    val storedConfig = CredentialRedactor.redactJsonObject(JSONObject(config.toString()))
    storedConfig.put("authVault", true)
    descriptor.writeText(storedConfig.toString(), Charsets.UTF_8)
    // The work waits for a connected network, and a retry backs off exponentially from one minute.
    val request = OneTimeWorkRequest.Builder(BackgroundUploadWorker::class.java)
      .setInputData(workDataOf("descriptorPath" to descriptor.absolutePath))
      .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
      .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
      .addTag(workName)
      .build()
    // REPLACE cancels unfinished work already queued under this name, and the earlier call's
    // observer then sees CANCELLED and rejects its promise.
    workManager.enqueueUniqueWork(workName, ExistingWorkPolicy.REPLACE, request)
    val workId = request.id
    val liveData = workManager.getWorkInfoByIdLiveData(workId)
    // lateinit lets the lambda refer to its own observer so it can detach itself.
    lateinit var observer: Observer<WorkInfo?>
    observer = Observer { info ->
      if (info == null) return@Observer
      // Progress is forwarded only when the worker has published a phase; absent numeric fields
      // are sent as zero.
      val phase = info.progress.getString("phase")
      if (phase != null) {
        onProgress(
          mapOf(
            "localSessionId" to localSessionId,
            "phase" to phase,
            "progress" to info.progress.getDouble("progress", 0.0),
            "completedFiles" to info.progress.getInt("completedFiles", 0),
            "totalFiles" to info.progress.getInt("totalFiles", 0),
            "uploadedBytes" to info.progress.getLong("uploadedBytes", 0),
            "totalBytes" to info.progress.getLong("totalBytes", 0),
          ),
        )
      }
      if (!info.state.isFinished) return@Observer
      // Detaching first keeps later emissions for the finished work from settling the promise
      // again.
      liveData.removeObserver(observer)
      // A pending cancel flag takes precedence over whatever final state is reported, and removing
      // it here keeps it from affecting later runs.
      if (cancelledSessions.remove(localSessionId)) {
        descriptor.delete()
        result.delete()
        promise.reject("BACKGROUND_UPLOAD_CANCELLED", "백그라운드 업로드가 취소되었습니다.", null)
        return@Observer
      }
      // FAILED falls to the else branch, which uses errorCode and errorMessage from the worker's
      // output data when present.
      when (info.state) {
        WorkInfo.State.SUCCEEDED -> try {
          if (!result.isFile) {
            throw IOException("백그라운드 업로드 결과 파일이 없습니다.")
          }
          // Files are deleted only after resolving, so a missing or unparsable result leaves the
          // descriptor on disk and rejects instead.
          val mapped = result.readText().toJSONObject().toMap()
          promise.resolve(mapped)
          descriptor.delete()
          result.delete()
        } catch (error: Exception) {
          promise.reject("BACKGROUND_UPLOAD_RESULT_INVALID", error.message ?: "백그라운드 업로드 결과가 올바르지 않습니다.", error)
        }
        // Reached when the work ended cancelled without a flag from cancel, such as after being
        // replaced by a newer run for the same session.
        WorkInfo.State.CANCELLED ->
          promise.reject("BACKGROUND_UPLOAD_CANCELLED", "백그라운드 업로드가 취소되었습니다.", null)
        else -> promise.reject(
          info.outputData.getString("errorCode") ?: "BACKGROUND_UPLOAD_FAILED",
          info.outputData.getString("errorMessage") ?: "백그라운드 업로드에 실패했습니다.",
          null,
        )
      }
    }
    // observeForever must be called on the main thread, so registration is posted to the main
    // looper.
    Handler(Looper.getMainLooper()).post { liveData.observeForever(observer) }
  }

  /**
   * Returns false only for a blank id; otherwise it flags, cancels and deletes files whether or
   * not any work existed.
   */
  fun cancel(context: Context, localSessionId: String): Boolean {
    val trimmed = localSessionId.trim()
    if (trimmed.isEmpty()) return false
    // The flag is set before cancelling so the observer, on seeing the finished state, reports a
    // user cancellation.
    cancelledSessions.add(trimmed)
    WorkManager.getInstance(context).cancelUniqueWork(uniqueWorkName(trimmed))
    val dir = File(context.filesDir, "oriscene-background-upload")
    val safeId = safeSessionId(trimmed)
    File(dir, "$safeId.json").delete()
    File(dir, "$safeId-result.json").delete()
    Log.i("ORISCENE_UPLOAD", "phase=cancel_requested session=$trimmed")
    return true
  }

  fun storeAuthUpdate(context: Context, auth: JSONObject) {
    val preferences = authPreferences(context)
    // The raw update is also kept under one key for consumeAuthUpdate; a newer update overwrites
    // one not yet consumed.
    preferences.edit().putString(AUTH_UPDATE_KEY, auth.toString()).apply()
    persistAuthVault(
      context,
      auth.optString("accessToken", ""),
      // An update without a refresh token keeps the one already in the vault.
      auth.optString("refreshToken", "").ifEmpty { preferences.getString(AUTH_VAULT_REFRESH, null).orEmpty() },
      auth.optLong("expiresAt", 0),
    )
  }

  /**
   * Removes the pending update as it reads it, so each update is returned at most once; unparsable
   * text is still removed and yields null.
   */
  fun consumeAuthUpdate(context: Context): Map<String, Any?>? {
    val preferences = authPreferences(context)
    val text = preferences.getString(AUTH_UPDATE_KEY, null) ?: return null
    preferences.edit().remove(AUTH_UPDATE_KEY).apply()
    return try {
      text.toJSONObject().toMap()
    } catch (_: Exception) {
      null
    }
  }

  /**
   * apply updates the in-memory values at once and writes to disk asynchronously.
   */
  fun persistAuthVault(context: Context, accessToken: String, refreshToken: String, expiresAt: Long) {
    authPreferences(context).edit()
      .putString(AUTH_VAULT_ACCESS, accessToken)
      .putString(AUTH_VAULT_REFRESH, refreshToken)
      .putLong(AUTH_VAULT_EXPIRES, expiresAt)
      .apply()
  }

  /**
   * Returns null unless both tokens are present and non-empty; a missing expiry reads as 0.
   */
  fun readAuthVault(context: Context): Triple<String, String, Long>? {
    val preferences = authPreferences(context)
    val accessToken = preferences.getString(AUTH_VAULT_ACCESS, null) ?: return null
    val refreshToken = preferences.getString(AUTH_VAULT_REFRESH, null) ?: return null
    if (accessToken.isEmpty() || refreshToken.isEmpty()) return null
    return Triple(accessToken, refreshToken, preferences.getLong(AUTH_VAULT_EXPIRES, 0))
  }

  /**
   * Each call builds a new key and preferences instance; values written while the fallback store
   * is in use are not visible through the encrypted store, and the reverse.
   */
  internal fun authPreferences(context: Context): SharedPreferences =
    try {
      val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
      EncryptedSharedPreferences.create(
        context,
        AUTH_PREFERENCES_SECURE,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
      )
    } catch (error: Exception) {
      Log.w("ORISCENE_UPLOAD", "Encrypted auth prefs unavailable; using private prefs fallback", error)
      context.getSharedPreferences(AUTH_PREFERENCES, Context.MODE_PRIVATE)
    }

  private fun String.toJSONObject() = JSONObject(this)
  /**
   * Converts nested objects and arrays recursively into maps and lists, with JSONObject.NULL
   * becoming null, so {"a":[1,null]} becomes a map from a to the list [1, null].
   */
  private fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith { key -> get(key).jsonValue() }
  private fun JSONArray.toValues(): List<Any?> = (0 until length()).map { index -> get(index).jsonValue() }
  private fun Any?.jsonValue(): Any? = when (this) {
    is JSONObject -> toMap()
    is JSONArray -> toValues()
    JSONObject.NULL -> null
    else -> this
  }

  /**
   * Returns the trimmed origin unless it equals one fixed http origin, ignoring case, in which
   * case a fixed https origin is returned.
   */
  internal fun upgradePersistedLegacyOrigin(raw: String) =
    raw.trim().trimEnd(*charArrayOf()).takeUnless { it.equals("http://203.0.113.10:8301", ignoreCase = true) }
      ?: "https://app.example"

  /**
   * Accepts only a bare origin: a host, no user info, query or fragment, and an empty or root
   * path, so an https origin with path /api is rejected.
   */
  internal fun isAllowedUploadBaseUrl(baseUrl: String, allowInsecureHttp: Boolean): Boolean {
    val uri = try {
      URI(baseUrl.trim())
    } catch (error: Exception) {
      return false
    }
    val host = uri.host?.lowercase(Locale.ROOT)?.trim(*charArrayOf())?.takeIf(String::isNotBlank) ?: return false
    if (uri.userInfo != null || uri.query != null || uri.fragment != null) return false
    if (!(uri.path == null || uri.path == "" || uri.path == "/")) return false
    // HTTPS passes once the origin shape is valid; HTTP also needs allowInsecureHttp.
    if (uri.scheme.equals("https", ignoreCase = true)) return true
    if (!uri.scheme.equals("http", ignoreCase = true) || !allowInsecureHttp) return false
    // Plain HTTP is then limited to loopback hosts or to a host of four numeric parts in 10.x,
    // 172.16 to 172.31, or 192.168.
    if (host == "localhost" || host == "::1" || host == "127.0.0.1") return true
    val octets = host.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
    if (octets.size != 4 || octets.any { it !in 0..255 }) return false
    return octets[0] == 10 ||
      (octets[0] == 172 && octets[1] in 16..31) ||
      (octets[0] == 192 && octets[1] == 168)
  }
}
