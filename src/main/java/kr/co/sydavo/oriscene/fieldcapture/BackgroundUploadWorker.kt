/*
 * WorkManager worker that reads a JSON descriptor file and hashes each listed capture file. It
 * uploads the files in chunks to a session API, rewrites and uploads an optional manifest holding
 * the collected integrity entries, finalizes the session and writes a result JSON. upload calls
 * uploadFile for every file, and all calls share one UploadHttpClient and one
 * UploadProgressPublisher. The publisher's fileSizes array holds the files in order and the
 * manifest in the last slot. Order matters: files come first because the manifest embeds their
 * integrity, then finalize, then the auth state is stored. doWork turns only a missing descriptor
 * path or a permanent BackgroundUploadException into failure, and every other outcome into retry.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.io.InputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns "server-sha256-verified" only when every expected key has an integrity entry whose
 * serverVerified is true. An empty key list, a missing entry or any false flag gives
 * "pending-server-sha256". For example, with keys ["video","imu"] where "imu" was skipped and has
 * no entry, the status stays pending.
 */
internal fun manifestIntegrityStatus(
  integrity: JSONObject,
  expectedFileKeys: List<String>,
): String {
  if (expectedFileKeys.isEmpty()) {
    return "pending-server-sha256"
  }
  val allServerVerified = expectedFileKeys.all { key ->
    integrity.optJSONObject(key)?.optBoolean("serverVerified", false) == true
  }
  return if (allServerVerified) "server-sha256-verified" else "pending-server-sha256"
}

/**
 * True only when both expected session ids are non-empty and all four fields equal the result's.
 * An empty expected id never matches, even against an equally empty result id.
 */
internal fun reusableBackgroundUploadResultMatches(
  expectedLocalSessionId: String,
  expectedRemoteSessionId: String,
  expectedIdempotencyEpoch: Int,
  expectedCaptureGeneration: Int,
  resultLocalSessionId: String,
  resultRemoteSessionId: String,
  resultIdempotencyEpoch: Int,
  resultCaptureGeneration: Int,
): Boolean =
  expectedLocalSessionId.isNotEmpty() &&
    expectedRemoteSessionId.isNotEmpty() &&
    resultLocalSessionId == expectedLocalSessionId &&
    resultRemoteSessionId == expectedRemoteSessionId &&
    resultIdempotencyEpoch == expectedIdempotencyEpoch &&
    resultCaptureGeneration == expectedCaptureGeneration

/**
 * Example: "video", "video_segment_003" and "video_rear_chunk_01" count as primary.
 * "video_segment_12" does not, because the segment form needs exactly three digits and the name
 * contains no "_chunk_".
 */
private fun isPrimaryVideoFileRole(key: String): Boolean =
  key == "video" ||
    Regex("^video_segment_\\d{3}$").matches(key) ||
    (key.startsWith("video") && "_chunk_" in key)

class BackgroundUploadWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
) : Worker(appContext, workerParameters) {
    // getSystemService with a class can return null, so channel creation below uses a safe call.
    private val notificationManager =
        applicationContext.getSystemService(NotificationManager::class.java)

    override fun doWork(): Result {
        // Checked before the descriptor is read, so a deferred run does no file or network work
        // and is simply rescheduled through retry.
        if (CaptureRuntimeState.shouldDeferUpload) {
            Log.i(
                "ORISCENE_STORAGE",
                "ORISCENE_STORAGE action=UPLOAD_DEFER reason=CAPTURE_${CaptureRuntimeState.currentPhase}",
            )
            return Result.retry()
        }
        // The missing path fails the work outright, before the try block, because retrying cannot
        // supply a path.
        val descriptorPath = inputData.getString("descriptorPath")
            ?: return failure(
                "BACKGROUND_UPLOAD_CONFIG_INVALID",
                "업로드 설명 파일 경로가 없습니다.",
            )
        val descriptorFile = File(descriptorPath)
        return try {
            // Moves the worker to the foreground with a 0-of-1 bar before any reading or network
            // work. It blocks on get(), and a failure here falls into the generic catch and
            // retries.
            setForegroundAsync(foregroundInfo(completed = 0, total = 1)).get()
            val descriptor = JSONObject(descriptorFile.readText(Charsets.UTF_8))
            val resultJson = upload(descriptor, descriptorFile)
            // The result is written to the descriptor's resultPath only after upload has
            // finalized, and that absolute path is returned as output data.
            val resultFile = File(descriptor.getString("resultPath"))
            resultFile.writeText(resultJson.toString(), Charsets.UTF_8)
            Result.success(workDataOf("resultPath" to resultFile.absolutePath))
        } catch (error: IOException) {
            Log.w(
                "ORISCENE_UPLOAD",
                "phase=network_retry attempt=$runAttemptCount msg=${error.message}",
            )
            Result.retry()
        } catch (error: BackgroundUploadException) {
            if (error.permanent) {
                failure(error.code, error.message ?: error.code)
            } else {
                Log.w(
                    "ORISCENE_UPLOAD",
                    "phase=transient_retry code=${error.code} attempt=$runAttemptCount",
                )
                Result.retry()
            }
        } catch (error: Exception) {
            Log.w(
                "ORISCENE_UPLOAD",
                "phase=unknown_retry attempt=$runAttemptCount msg=${error.message}",
            )
            Result.retry()
        }
    }

    // Validates counts and builds the client and the progress publisher. It then uploads each file
    // and the manifest, and refuses to finalize if a skipped file's source is still on the device.
    // After finalizing it publishes 100% and stores the auth update. The returned JSON becomes the
    // result file.
    private fun upload(descriptor: JSONObject, descriptorFile: File): JSONObject {
        val localSessionId = descriptor.getString("localSessionId")
        val remoteSessionId = descriptor.getString("remoteSessionId")
        // A missing epoch defaults to 0, which leaves idempotency keys without a suffix.
        val epoch = descriptor.optInt("idempotencyEpoch", 0)
        val files = descriptor.getJSONArray("files")
        val manifest = descriptor.optJSONObject("manifest")
        // The manifest counts only when both uri and key are non-blank. Otherwise it is ignored
        // entirely and gets no progress slot.
        val hasManifest = manifest?.optString("uri", "")?.isNotBlank() == true &&
            manifest.optString("key", "").isNotBlank()
        // Example: three files plus a manifest give totalFiles 4, with the manifest at index 3,
        // which is files.length().
        val totalFiles = files.length() + if (hasManifest) 1 else 0
        if (totalFiles <= 0) {
            throw BackgroundUploadException(
                "CAPTURE_FILES_INCOMPLETE",
                "백그라운드로 올릴 촬영 파일이 없습니다.",
                permanent = true,
            )
        }

        // One slot per file plus the manifest slot last. Negative recorded sizes clamp to 0, so
        // byte totals never go negative.
        val fileSizes = LongArray(totalFiles)
        for (index in 0 until totalFiles) {
            fileSizes[index] = if (index < files.length()) {
                files.getJSONObject(index).optLong("sizeBytes", 0L).coerceAtLeast(0L)
            } else {
                // The !! holds because this branch is reached only when hasManifest added the
                // extra slot.
                manifest!!.optLong("sizeBytes", 0L).coerceAtLeast(0L)
            }
        }
        val fileIntegrity = JSONObject()
        val auth = AuthState(
            config = descriptor,
            descriptorFile = descriptorFile,
            context = applicationContext,
        )
        // When the coordinator returns a different origin, the in-memory descriptor takes it and
        // plain HTTP is turned off. Both the client and the returned remoteServerBaseUrl then use
        // the replacement origin.
        val persistedOrigin = descriptor.getString("baseUrl")
        val secureOrigin =
            BackgroundUploadCoordinator.upgradePersistedLegacyOrigin(persistedOrigin)
        if (secureOrigin != persistedOrigin) {
            descriptor.put("baseUrl", secureOrigin)
            descriptor.put("allowInsecureHttp", false)
        }
        val client = UploadHttpClient(
            baseUrl = descriptor.getString("baseUrl"),
            auth = auth,
            allowInsecureHttp = descriptor.optBoolean("allowInsecureHttp", false),
        )
        val progressPublisher = UploadProgressPublisher(
            localSessionId = localSessionId,
            fileSizes = fileSizes,
            totalFiles = totalFiles,
        )

        // Set when an auxiliary file or the manifest is skipped. The session can still finalize,
        // and the flag only changes the final log line.
        var auxiliaryDegraded = false
        for (index in 0 until files.length()) {
            // Checked only between files, never inside uploadFile's chunk loop, and a stopped run
            // ends as a permanent cancellation.
            if (isStopped) {
                throw BackgroundUploadException(
                    "BACKGROUND_UPLOAD_CANCELLED",
                    "백그라운드 업로드가 중지되었습니다.",
                    permanent = true,
                )
            }
            val file = files.getJSONObject(index)
            val fileRole = file.optString("key", "")
            val isPrimary = isPrimaryVideoFileRole(fileRole)
            // Forced so the progress display moves to the new file at once, regardless of the 250
            // ms throttle.
            progressPublisher.publish(
                phase = "hashing",
                fileIndex = index,
                filePhase = UploadProgressMath.Phase.HASHING,
                bytesDone = 0L,
                force = true,
            )
            // The integrity entry is stored under the file's role key; a later file with the same
            // key overwrites it.
            try {
                fileIntegrity.put(
                    fileRole,
                    uploadFile(
                        client = client,
                        remoteSessionId = remoteSessionId,
                        localSessionId = localSessionId,
                        epoch = epoch,
                        file = file,
                        fileIndex = index,
                        progressPublisher = progressPublisher,
                    ),
                )
            } catch (error: BackgroundUploadException) {
                // 보조 파일의 소스 바이트가 기기에서 사라진 영구 실패는 전체를 막지 않고
                // 누락으로 표시합니다. 1차 비디오나 소스가 남아 있는 경우는 그대로 전파합니다.
                if (!isPrimary && error.permanent && !sourceBytesExist(file)) {
                    auxiliaryDegraded = true
                    Log.w(
                        "ORISCENE_UPLOAD",
                        "phase=aux_skip session=$localSessionId file=$fileRole code=${error.code}",
                    )
                } else {
                    throw error
                }
            } catch (error: IOException) {
                // 입출력 오류도 소스 바이트가 기기에서 사라졌으면 재시도해도 복구되지 않으므로
                // 보조 파일은 누락으로 표시하고 넘어갑니다.
                if (!isPrimary && !sourceBytesExist(file)) {
                    auxiliaryDegraded = true
                    Log.w(
                        "ORISCENE_UPLOAD",
                        "phase=aux_io_skip session=$localSessionId file=$fileRole msg=${error.message}",
                    )
                } else {
                    throw error
                }
            }
        }

        // Built in file order so that index i in the filter below still addresses files[i].
        val expectedFileKeys = (0 until files.length()).map { files.getJSONObject(it).optString("key", "") }
        // Runs after every file so the manifest can embed their integrity entries.
        if (hasManifest) {
            try {
                // Rewrites the manifest on the device with the entries gathered so far, which
                // excludes the manifest's own entry. The rewrite changes its byte length.
                updateManifest(manifest!!.getString("uri"), fileIntegrity, expectedFileKeys)
                // Re-measured after the rewrite. Without this, uploadFile would find the new
                // length differs from the recorded sizeBytes and throw.
                manifest.put("sizeBytes", contentLength(manifest.getString("uri")))
                // Keeps the manifest's progress slot in step with its new size.
                fileSizes[files.length()] = manifest.getLong("sizeBytes").coerceAtLeast(0L)
                progressPublisher.publish(
                    phase = "hashing",
                    fileIndex = files.length(),
                    filePhase = UploadProgressMath.Phase.HASHING,
                    bytesDone = 0L,
                    force = true,
                )
                fileIntegrity.put(
                    manifest.getString("key"),
                    uploadFile(
                        client = client,
                        remoteSessionId = remoteSessionId,
                        localSessionId = localSessionId,
                        epoch = epoch,
                        file = manifest,
                        fileIndex = files.length(),
                        progressPublisher = progressPublisher,
                    ),
                )
            } catch (error: Exception) {
                // manifest는 보조물이므로 manifest 자체의 소스가 없을 때만 누락으로 처리하고,
                // 그 외의 실패는 그대로 전파합니다.
                if (sourceBytesExist(manifest ?: JSONObject())) {
                    throw error
                }
                auxiliaryDegraded = true
                Log.w(
                    "ORISCENE_UPLOAD",
                    "phase=manifest_skip session=$localSessionId msg=${error.message}",
                )
            }
        }

        // 업로드되지 않았는데 소스 바이트가 아직 기기에 남아 있는 파일이 있으면
        // 재시도할 수 있도록 실패시킵니다.
        val missingProtectedFiles = expectedFileKeys.filterIndexed { i, key ->
            !fileIntegrity.has(key) && sourceBytesExist(files.getJSONObject(i))
        }
        if (missingProtectedFiles.isNotEmpty()) {
            // The code lists the missing keys comma-separated, e.g.
            // AUX_EVIDENCE_NOT_UPLOADED:imu,audio. It is non-permanent, so the work retries.
            throw BackgroundUploadException(
                "AUX_EVIDENCE_NOT_UPLOADED:${missingProtectedFiles.joinToString(",")}",
                "기기에 남아 있는 부가 증거 파일이 서버에 전송되지 않았습니다.",
                permanent = false,
            )
        }

        // Shows all but the last file as done while finalize runs, so the count reaches totalFiles
        // only after the server confirms. For example, totalFiles 4 shows 3 of 4.
        progressPublisher.publish(
            phase = "verifying",
            fileIndex = (totalFiles - 1).coerceAtLeast(0),
            filePhase = UploadProgressMath.Phase.COMPLETED,
            bytesDone = fileSizes.getOrElse((totalFiles - 1).coerceAtLeast(0)) { 0L },
            force = true,
            completedFilesOverride = (totalFiles - 1).coerceAtLeast(0),
        )
        val finalVideos = descriptor.optJSONArray("finalVideos") ?: JSONArray()
        // A finalize body is sent only when finalVideos is non-empty. captureGeneration defaults
        // to 1, and endedAt is added only when it is non-blank.
        val finalizePayload = if (finalVideos.length() > 0) {
            JSONObject()
                .put("captureGeneration", descriptor.optInt("captureGeneration", 1))
                .put("videos", finalVideos)
                .also { payload -> descriptor.optString("endedAt", "").takeIf { it.isNotBlank() }?.let { payload.put("endedAt", it) } }
        } else {
            null
        }
        val finalized = client.requestJson(
            method = "POST",
            path = "/api/sessions/$remoteSessionId/finalize",
            body = finalizePayload,
        )
        // Any other status is transient, so the whole upload reruns. On a rerun each create
        // request reuses its Idempotency-Key, and a "completed" reply short-circuits uploadFile
        // for that file.
        if (finalized.optString("status") != "uploaded") {
            throw BackgroundUploadException(
                "SERVER_SESSION_NOT_UPLOADED",
                "서버 촬영이 업로드 완료 상태가 되지 않았습니다.",
                permanent = false,
            )
        }
        if (auxiliaryDegraded) {
            Log.i(
                "ORISCENE_UPLOAD",
                "phase=finalize_ok session=$localSessionId aux=AUXILIARY_EVIDENCE_DEGRADED",
            )
        }
        // progressOverride 1.0 raises uploaded bytes to the full total and completed files to
        // totalFiles.
        progressPublisher.publish(
            phase = "verifying",
            fileIndex = (totalFiles - 1).coerceAtLeast(0),
            filePhase = UploadProgressMath.Phase.COMPLETED,
            bytesDone = fileSizes.lastOrNull() ?: 0L,
            force = true,
            completedFilesOverride = totalFiles,
            progressOverride = 1.0,
        )
        // Stored through the coordinator before the result is returned, and also embedded in the
        // result JSON.
        val authUpdate = auth.asJson()
        BackgroundUploadCoordinator.storeAuthUpdate(applicationContext, authUpdate)

        // captureGeneration uses the same default of 1 as the finalize payload, and
        // remoteServerBaseUrl reflects any origin replacement made above.
        return JSONObject()
            .put("localSessionId", localSessionId)
            .put("idempotencyEpoch", epoch)
            .put("captureGeneration", descriptor.optInt("captureGeneration", 1))
            .put("remoteProjectId", descriptor.getString("remoteProjectId"))
            .put("remoteSessionId", remoteSessionId)
            .put("remoteServerBaseUrl", descriptor.getString("baseUrl"))
            .put("remoteAccountEmail", descriptor.getString("email"))
            .put("integrity", fileIntegrity)
            .put("authUpdate", authUpdate)
    }

    // 에포크가 0보다 크면 키에 에포크 접미사를 붙여 이전 에포크의 키와 구분합니다.
    private fun uploadIdempotencyKey(localSessionId: String, fileRole: String, epoch: Int): String {
        val suffix = if (epoch > 0) "-e$epoch" else ""
        // Example: session "s1", role "video" and epoch 2 give "mobile-upload-s1-video-e2"; epoch
        // 0 gives "mobile-upload-s1-video".
        return "mobile-upload-$localSessionId-$fileRole$suffix"
    }

    // Checks the file's size, hashes the whole file, then opens or resumes a server upload. It
    // streams only the missing chunks, each with its own SHA-256, then completes the upload and
    // compares the server's hash. It returns the integrity entry that the caller stores under the
    // file's key.
    private fun uploadFile(
        client: UploadHttpClient,
        remoteSessionId: String,
        localSessionId: String,
        epoch: Int,
        file: JSONObject,
        fileIndex: Int,
        progressPublisher: UploadProgressPublisher,
    ): JSONObject {
        val uriString = file.getString("uri")
        val size = file.getLong("sizeBytes")
        // Content URIs report -1 when no descriptor is available, and a missing plain file has
        // length 0, so both count as absent below.
        val currentSize = contentLength(uriString)
        // 소스가 없거나 크기가 기록값과 다르면 촬영 파일이 바뀐 것으로 봅니다.
        if (currentSize <= 0L || currentSize != size) {
            // Permanent when the role is primary video or the source is gone. An auxiliary file
            // that only changed size is transient: "imu" recorded at 2048 bytes and now 4096
            // retries, while "video" with any change fails.
            throw BackgroundUploadException(
                "CAPTURE_FILE_UNAVAILABLE:${file.getString("key")}",
                "백그라운드 업로드 전에 촬영 파일 크기가 바뀌었습니다.",
                permanent = isPrimaryVideoFileRole(file.getString("key")) || currentSize <= 0L,
            )
        }
        var hashedBytes = 0L
        // A single full-file pass; its progress callback is throttled because force is false.
        val sourceSha256 = openInput(uriString).use { input ->
            CaptureUploadStreaming.sha256Stream(input) { bytes ->
                hashedBytes += bytes
                progressPublisher.publish(
                    phase = "hashing",
                    fileIndex = fileIndex,
                    filePhase = UploadProgressMath.Phase.HASHING,
                    bytesDone = hashedBytes,
                    force = false,
                )
            }
        }
        Log.i("ORISCENE_UPLOAD", "phase=hash_done session=$localSessionId file=${file.getString("key")} bytes=$size")
        progressPublisher.publish(
            phase = "hashing",
            fileIndex = fileIndex,
            filePhase = UploadProgressMath.Phase.HASHING,
            bytesDone = size,
            force = true,
        )

        Log.i("ORISCENE_UPLOAD", "phase=create_upload session=$localSessionId file=${file.getString("key")} index=$fileIndex")
        // The forced reset to 0 bytes marks this file's switch from hashing to uploading.
        progressPublisher.publish(
            phase = "uploading",
            fileIndex = fileIndex,
            filePhase = UploadProgressMath.Phase.UPLOADING,
            bytesDone = 0L,
            force = true,
        )
        // Carries the local hash and the descriptor's chunk size. The server's reply decides the
        // chunk size and count used below.
        val createPayload = JSONObject()
            .put("fileName", file.getString("fileName"))
            .put("fileRole", file.getString("key"))
            .put("sizeBytes", size)
            .put("sha256", sourceSha256)
            .put("contentType", file.getString("contentType"))
            .put("chunkSizeBytes", file.getLong("chunkSizeBytes"))
        // Optional chunk metadata is forwarded only when present and non-null.
        listOf(
            "captureChunkKey",
            "captureGeneration",
            "logicalSegmentIndex",
            "physicalChunkIndex",
            "packageIndex",
        ).forEach { key ->
            if (file.has(key) && !file.isNull(key)) {
                createPayload.put(key, file.get(key))
            }
        }
        // The key uses captureChunkKey when present, else the role key. Chunked parts of one role
        // therefore get distinct keys, and a rerun reuses the same key.
        val created = client.requestJson(
            method = "POST",
            path = "/api/sessions/$remoteSessionId/uploads",
            body = createPayload,
            headers = mapOf(
                "Idempotency-Key" to uploadIdempotencyKey(
                    localSessionId = localSessionId,
                    fileRole = file.optString("captureChunkKey", file.getString("key")),
                    epoch = epoch,
                ),
            ),
        )
        // This mismatch is non-permanent, so the work retries.
        if (created.optString("fileRole") != file.getString("key")) {
            throw BackgroundUploadException(
                "SERVER_FILE_ROLE_MISMATCH:${file.getString("key")}",
                "서버가 다른 파일 역할을 반환했습니다.",
            )
        }
        // A "completed" reply means no bytes are sent. The entry is server-verified only when
        // actualSha256 equals the local hash, and the local hash is used when the field is absent.
        if (created.optString("status") == "completed") {
            val verifiedSha = created.optString("actualSha256", sourceSha256)
            progressPublisher.publish(
                phase = "uploading",
                fileIndex = fileIndex,
                filePhase = UploadProgressMath.Phase.COMPLETED,
                bytesDone = size,
                force = true,
                completedFilesOverride = fileIndex + 1,
            )
            return integrity(size, verifiedSha, verifiedSha == sourceSha256)
        }

        val uploadId = created.getString("id")
        val chunkSize = created.getLong("chunkSizeBytes")
        val totalChunks = created.getInt("totalChunks")
        val uploaded = created.optJSONArray("uploadedChunks") ?: JSONArray()
        // Chunk indices the server already holds from an earlier attempt. They are skipped, but
        // their bytes still count toward progress.
        val completedChunks = (0 until uploaded.length()).map(uploaded::getInt).toSet()
        var fileBytesConfirmed = 0L
        for (chunkIndex in 0 until totalChunks) {
            val offset = chunkIndex.toLong() * chunkSize
            // Example: size 10,000,000 with chunkSize 4,194,304 and 3 chunks gives offsets 0,
            // 4,194,304 and 8,388,608, and a last length of 1,611,392.
            val length = minOf(chunkSize, size - offset).toInt()
            if (chunkIndex in completedChunks) {
                fileBytesConfirmed += length
                progressPublisher.publish(
                    phase = "uploading",
                    fileIndex = fileIndex,
                    filePhase = UploadProgressMath.Phase.UPLOADING,
                    bytesDone = fileBytesConfirmed,
                    force = true,
                )
                continue
            }
            // Each missing chunk is hashed over its own range, and the hash is passed as the
            // digest for that chunk's request.
            val chunkSha = openInput(uriString).use { input ->
                CaptureUploadStreaming.sha256Range(input, offset, length)
            }
            // Starts from the confirmed bytes so that in-flight progress is cumulative for the
            // file. After the chunk, confirmed advances by the full chunk length.
            var fileBytesSent = fileBytesConfirmed
            // The body writer opens a fresh stream and copies only this chunk's range into the
            // request.
            client.putChunkStreamed(
                path = "/api/uploads/$uploadId/chunks/$chunkIndex",
                contentLength = length,
                digest = chunkSha,
            ) { output ->
                openInput(uriString).use { input ->
                    CaptureUploadStreaming.copyRange(
                        input = input,
                        offset = offset,
                        length = length,
                        output = output,
                        onBytes = { bytes ->
                            fileBytesSent += bytes
                            progressPublisher.publish(
                                phase = "uploading",
                                fileIndex = fileIndex,
                                filePhase = UploadProgressMath.Phase.UPLOADING,
                                bytesDone = fileBytesSent,
                                force = false,
                            )
                        },
                    )
                }
            }
            fileBytesConfirmed += length
            progressPublisher.publish(
                phase = "uploading",
                fileIndex = fileIndex,
                filePhase = UploadProgressMath.Phase.UPLOADING,
                bytesDone = fileBytesConfirmed,
                force = true,
            )
        }
        // Marks the file as done on the progress display before the complete call.
        progressPublisher.publish(
            phase = "uploading",
            fileIndex = fileIndex,
            filePhase = UploadProgressMath.Phase.COMPLETED,
            bytesDone = size,
            force = true,
            completedFilesOverride = fileIndex + 1,
        )

        Log.i("ORISCENE_UPLOAD", "phase=complete_upload session=$localSessionId file=${file.getString("key")} index=$fileIndex")
        progressPublisher.publish(
            phase = "verifying",
            fileIndex = fileIndex,
            filePhase = UploadProgressMath.Phase.COMPLETED,
            bytesDone = size,
            force = true,
            completedFilesOverride = fileIndex + 1,
        )
        // Asks the server to finish the upload. The reported hash must equal the local full-file
        // hash, otherwise a non-permanent mismatch makes the work retry.
        val completed = client.requestJson(
            method = "POST",
            path = "/api/uploads/$uploadId/complete",
            body = null,
        )
        val actualSha = completed.optString("actualSha256")
        if (actualSha != sourceSha256) {
            throw BackgroundUploadException(
                "SERVER_SHA256_MISMATCH:${file.getString("key")}",
                "Server SHA-256 does not match the local capture file.",
            )
        }
        return integrity(size, sourceSha256, true)
    }

    // 파일 크기만 확인해 소스 바이트가 기기에 남아 있는지 판정합니다.
    // 크기가 0 이하이거나 확인할 수 없으면 없는 것으로 봅니다.
    private fun sourceBytesExist(file: JSONObject): Boolean = try {
        contentLength(file.optString("uri", "")) > 0L
    } catch (_: Exception) {
        false
    }

    // Replaces fileIntegrity and integrityStatus, then writes the JSON back indented by 2. Content
    // URIs are opened in "wt" mode, so the old text is truncated. A malformed manifest throws, and
    // upload's manifest catch handles it.
    private fun updateManifest(uriString: String, integrity: JSONObject, expectedFileKeys: List<String>) {
        val manifest = JSONObject(readText(uriString))
        manifest.put("fileIntegrity", integrity)
        manifest.put("integrityStatus", manifestIntegrityStatus(integrity, expectedFileKeys))
        writeText(uriString, manifest.toString(2))
    }

    // Passes publisher output to WorkManager as progress data and as the foreground notification.
    // Both calls block on get(), and failures are only logged.
    private fun publishProgress(
        localSessionId: String,
        phase: String,
        progress: Double,
        completedFiles: Int,
        totalFiles: Int,
        uploadedBytes: Long,
        totalBytes: Long,
    ) {
        val safeProgress = progress.coerceIn(0.0, 1.0)
        try {
            setProgressAsync(
                workDataOf(
                    "localSessionId" to localSessionId,
                    "phase" to phase,
                    "progress" to safeProgress,
                    "completedFiles" to completedFiles,
                    "totalFiles" to totalFiles,
                    "uploadedBytes" to uploadedBytes,
                    "totalBytes" to totalBytes,
                ),
            ).get()
            // The notification shows a percentage out of 100; for example, progress 0.437 becomes
            // 43.
            setForegroundAsync(
                foregroundInfo((safeProgress * 100).toInt().coerceIn(0, 100), 100),
            ).get()
        } catch (error: Exception) {
            // Progress is best-effort UI state; publishing failures are logged and ignored.
            Log.w(
                "ORISCENE_UPLOAD",
                "phase=progress_publish_ignored workerStateRace=true msg=${error.message}",
            )
        }
    }

    // Builds the ongoing, low-importance upload notification. The channel is created on every call
    // on O and later, and on Q and later the foreground type is data sync.
    private fun foregroundInfo(completed: Int, total: Int): ForegroundInfo {
        val channelId = "oriscene-upload"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager?.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    "ORISCENE 현장 업로드",
                    NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
        val notification = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("현장 데이터 업로드")
            .setContentText("앱이 닫혀도 업로드를 계속합니다.")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(total.coerceAtLeast(1), completed.coerceAtLeast(0), false)
            .build()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(8301, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(8301, notification)
        }
    }

    // Content URIs are measured through an asset file descriptor. Any other string, with a file
    // scheme or without one, is treated as a filesystem path.
    private fun contentLength(uriString: String): Long {
        val uri = Uri.parse(uriString)
        return if (uri.scheme == "content") {
            applicationContext.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1L
        } else {
            fileForUri(uriString).length()
        }
    }

    private fun openInput(uriString: String): InputStream {
        val uri = Uri.parse(uriString)
        // A null stream from the resolver becomes an IOException, so callers' IOException handling
        // applies.
        return if (uri.scheme == "content") {
            applicationContext.contentResolver.openInputStream(uri)
                ?: throw IOException("촬영 파일을 열 수 없습니다.")
        } else {
            fileForUri(uriString).inputStream()
        }
    }

    private fun fileForUri(uriString: String): File {
        val uri = Uri.parse(uriString)
        // "file" URIs use their path component; any other string, including a bare path, is used
        // verbatim.
        return if (uri.scheme == "file") File(uri.path.orEmpty()) else File(uriString)
    }

    private fun readText(uriString: String): String =
        openInput(uriString).bufferedReader(Charsets.UTF_8).use { it.readText() }

    private fun writeText(uriString: String, value: String) {
        val uri = Uri.parse(uriString)
        if (uri.scheme == "content") {
            // A null stream becomes an IOException, so upload's manifest catch decides whether to
            // skip or rethrow.
            applicationContext.contentResolver.openOutputStream(uri, "wt")
                ?.bufferedWriter(Charsets.UTF_8)
                ?.use { it.write(value) }
                ?: throw IOException("촬영 목록 파일을 쓸 수 없습니다.")
        } else {
            fileForUri(uriString).writeText(value, Charsets.UTF_8)
        }
    }

    // The shape of each integrity entry; manifestIntegrityStatus reads its serverVerified flag.
    private fun integrity(sizeBytes: Long, sha256: String, serverVerified: Boolean): JSONObject =
        JSONObject()
            .put("sizeBytes", sizeBytes)
            .put("sha256", sha256)
            .put("serverVerified", serverVerified)

    // Failure output carries errorCode and errorMessage for observers of the work.
    private fun failure(code: String, message: String): Result =
        Result.failure(
            workDataOf(
                "errorCode" to code,
                "errorMessage" to message,
            ),
        )

    // Turns per-file byte positions into overall progress and throttles non-forced updates. It
    // also keeps reported progress and uploaded bytes from going backwards.
    private inner class UploadProgressPublisher(
        private val localSessionId: String,
        private val fileSizes: LongArray,
        private val totalFiles: Int,
    ) {
        // The highest values published so far; each publish takes the maximum of these and the new
        // values.
        private var lastProgress = 0.0
        private var lastUploadedBytes = 0L
        private var lastPublishAtMs = 0L

        fun publish(
            phase: String,
            fileIndex: Int,
            filePhase: UploadProgressMath.Phase,
            bytesDone: Long,
            force: Boolean = false,
            completedFilesOverride: Int? = null,
            progressOverride: Double? = null,
        ) {
            val now = SystemClock.elapsedRealtime()
            // Non-forced calls within 250 ms of the last publish are dropped. The timestamp
            // updates on every call that passes, whether forced or not.
            if (!force && now - lastPublishAtMs < PROGRESS_MIN_INTERVAL_MS) return
            lastPublishAtMs = now

            // With an override, uploaded bytes are that fraction of the total: 1.0 on a 5,000-byte
            // total gives 5,000, and a 0-byte total gives 0.
            val byteProgress = if (progressOverride != null) {
                val total = UploadProgressMath.totalBytes(fileSizes)
                UploadProgressMath.ByteProgress(
                    uploadedBytes = if (total > 0) {
                        (progressOverride.coerceIn(0.0, 1.0) * total).toLong().coerceIn(0L, total)
                    } else {
                        0L
                    },
                    totalBytes = total,
                )
            } else {
                UploadProgressMath.uploadedAndTotalBytes(fileSizes, fileIndex, filePhase, bytesDone)
            }
            val progress = progressOverride
                ?: UploadProgressMath.progressFromFileBytes(fileSizes, fileIndex, filePhase, bytesDone)
            lastProgress = maxOf(lastProgress, progress.coerceIn(0.0, 1.0))
            lastUploadedBytes = maxOf(lastUploadedBytes, byteProgress.uploadedBytes)
            // Once progress reaches 1.0, the byte count snaps to the total so the two figures
            // agree at the end.
            if (lastProgress >= 1.0 && byteProgress.totalBytes > 0) {
                lastUploadedBytes = byteProgress.totalBytes
            }

            // Without an override, a COMPLETED phase counts the current file as done and other
            // phases count only the files before it. The result is then clamped to 0..totalFiles.
            val completedFiles = completedFilesOverride ?: when (filePhase) {
                UploadProgressMath.Phase.COMPLETED -> fileIndex + 1
                else -> fileIndex
            }
            publishProgress(
                localSessionId = localSessionId,
                phase = phase,
                progress = lastProgress,
                completedFiles = completedFiles.coerceIn(0, totalFiles),
                totalFiles = totalFiles,
                uploadedBytes = lastUploadedBytes,
                totalBytes = byteProgress.totalBytes,
            )
        }
    }

    companion object {
        private const val PROGRESS_MIN_INTERVAL_MS = 250L
    }
}
