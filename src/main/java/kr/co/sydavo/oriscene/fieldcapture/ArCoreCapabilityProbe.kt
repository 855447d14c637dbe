/*
 * Reports whether ARCore is supported, whether it is installed, and whether it can give depth,
 * delivering the answer through a callback after ARCore's asynchronous availability check. Depth
 * is tested only when ARCore is installed and camera permission is granted, by opening a temporary
 * Session that is closed afterwards. An exception from starting the check reports all three flags
 * as false.
 */
package kr.co.sydavo.oriscene.fieldcapture

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import com.google.ar.core.ArCoreApk
import com.google.ar.core.Config
import com.google.ar.core.Session

object ArCoreCapabilityProbe {
    private const val TAG = "OrisceneArCore"

    fun probe(context: Context, onResult: (ArCoreCapabilityResult) -> Unit) {
        try {
            ArCoreApk.getInstance().checkAvailabilityAsync(context.applicationContext) { availability ->
                val arCoreAvailable = availability.isSupported
                // Unsupported devices report all three flags as false without checking install
                // state or depth.
                if (!arCoreAvailable) {
                    onResult(ArCoreCapabilityResult(false, false, false))
                    return@checkAvailabilityAsync
                }
                // Any other supported state, such as one needing an install or update, leaves
                // installed and depth false.
                val arCoreInstalled = availability == ArCoreApk.Availability.SUPPORTED_INSTALLED
                val depthAvailable = arCoreInstalled &&
                    context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    queryDepthSupport(context)
                Log.i(TAG, "availability=$availability depthAvailable=$depthAvailable")
                onResult(ArCoreCapabilityResult(arCoreAvailable, arCoreInstalled, depthAvailable))
            }
        } catch (error: Exception) {
            Log.w(TAG, "ARCore availability check failed.", error)
            onResult(ArCoreCapabilityResult(false, false, false))
        }
    }

    private fun queryDepthSupport(context: Context): Boolean {
        var session: Session? = null
        return try {
            session = Session(context.applicationContext)
            // Prefers AUTOMATIC over RAW_DEPTH_ONLY. Configuring the session with the chosen mode
            // confirms it, and a configure failure reports false.
            val depthMode = when {
                session.isDepthModeSupported(Config.DepthMode.AUTOMATIC) -> Config.DepthMode.AUTOMATIC
                session.isDepthModeSupported(Config.DepthMode.RAW_DEPTH_ONLY) -> Config.DepthMode.RAW_DEPTH_ONLY
                else -> Config.DepthMode.DISABLED
            }
            if (depthMode != Config.DepthMode.DISABLED) {
                val config = session.config
                config.depthMode = depthMode
                session.configure(config)
                Log.i(TAG, "configuredDepthMode=$depthMode")
                true
            } else {
                false
            }
        } catch (error: Exception) {
            Log.w(TAG, "ARCore DepthMode query failed.", error)
            false
        } finally {
            // Closes the session whenever one was created.
            session?.close()
        }
    }
}
