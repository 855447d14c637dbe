package kr.co.sydavo.oriscene.fieldcapture

import android.app.ActivityManager
import android.content.Context
import android.os.Build

internal data class CaptureDeviceCapabilities(
    val fullCaptureBlocked: Boolean,
    val reasons: List<String>,
)

/**
 * What the device allows for chunked capture. ARCore needs Android 7.0 (API 24), so older releases
 * block full capture; a low-RAM device records one chunk from start to stop instead of rotating.
 */
internal object CaptureCapabilityRegistry {
    fun detectDeviceCapabilities(context: Context): CaptureDeviceCapabilities {
        val reasons = mutableListOf<String>()
        val blocked = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
        if (blocked) reasons += "API_BELOW_24"
        if (context.getSystemService(ActivityManager::class.java)?.isLowRamDevice == true) {
            reasons += "LOW_TIER_RECORD_STOP"
        }
        return CaptureDeviceCapabilities(blocked, reasons)
    }
}
