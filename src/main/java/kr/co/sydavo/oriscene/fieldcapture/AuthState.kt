/*
 * Resolves the access token, refresh token and expiry from three sources in priority order: the
 * coordinator's auth vault when both its tokens are non-empty, then the descriptor's config JSON
 * when neither token is masked, and otherwise the config's raw values, which must be present.
 * Callers check needsRefresh and pass a refresh response to update, which rotates the tokens,
 * writes them back into the shared config object, persists them to the vault, rewrites the
 * descriptor file with secrets masked, and stores the new tokens through the coordinator. The
 * config JSONObject is mutated in place, so every holder of it sees the current tokens.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.content.Context
import org.json.JSONObject
import java.io.File

internal class AuthState(
    private val config: JSONObject,
    private val descriptorFile: File,
    private val context: Context
) {
    var accessToken: String
        private set
    var refreshToken: String
        private set
    var expiresAt: Long
        private set

    init {
        val vault = BackgroundUploadCoordinator.readAuthVault(context)
        val configAccess = config.optString("accessToken", "")
        val configRefresh = config.optString("refreshToken", "")
        // A "***" value is the mask that update writes into the descriptor, so this branch is
        // skipped when either token carries it.
        val configLooksRedacted = configAccess == "***" || configRefresh == "***"
        if (vault != null && vault.first.isNotEmpty() && vault.second.isNotEmpty()) {
            accessToken = vault.first
            refreshToken = vault.second
            expiresAt = vault.third
            // Keep in-memory config aligned with the vault.
            config.put("accessToken", accessToken)
            config.put("refreshToken", refreshToken)
            config.put("expiresAt", expiresAt)
        } else if (!configLooksRedacted && configAccess.isNotEmpty() && configRefresh.isNotEmpty()) {
            accessToken = configAccess
            refreshToken = configRefresh
            expiresAt = config.optLong("expiresAt", 0L)
            // Mirror into the vault so the descriptor can be redacted on the next update.
            BackgroundUploadCoordinator.persistAuthVault(context, accessToken, refreshToken, expiresAt)
        } else {
            // Fall back to the descriptor values; throws if they are absent.
            accessToken = config.getString("accessToken")
            refreshToken = config.getString("refreshToken")
            expiresAt = config.getLong("expiresAt")
        }
    }

    /**
     * Reports true once expiry is 30 seconds away or less; with expiresAt = now + 20_000 it is
     * true, and with now + 40_000 it is false.
     */
    fun needsRefresh(): Boolean = expiresAt <= System.currentTimeMillis() + 30_000L

    fun update(payload: JSONObject) {
        accessToken = payload.getString("accessToken")
        refreshToken = payload.getString("refreshToken")
        // expiresIn is in seconds, so 3600 becomes now + 3_600_000 ms.
        expiresAt = System.currentTimeMillis() + payload.getLong("expiresIn") * 1000L

        // Mirror rotated tokens into the vault on every refresh.
        config.put("accessToken", accessToken)
        config.put("refreshToken", refreshToken)
        config.put("expiresAt", expiresAt)
        BackgroundUploadCoordinator.persistAuthVault(context, accessToken, refreshToken, expiresAt)

        // Write the descriptor with sensitive values masked.
        val redacted = JSONObject(config.toString())
        listOf("accessToken", "refreshToken", "password", "passwd", "authorization", "Authorization", "apiKey", "secret")
            .forEach { key -> if (redacted.has(key)) redacted.put(key, "***") }
        redacted.put("authVault", true)
        descriptorFile.writeText(redacted.toString(), Charsets.UTF_8)
        // Passes the unmasked tokens to the coordinator once the masked file has been written.
        BackgroundUploadCoordinator.storeAuthUpdate(context, asJson())
    }

    fun asJson(): JSONObject = JSONObject()
        .put("accessToken", accessToken)
        .put("refreshToken", refreshToken)
        .put("expiresAt", expiresAt)
}
