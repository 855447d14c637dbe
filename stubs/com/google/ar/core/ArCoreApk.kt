// Stand-in for ARCore's ArCoreApk: the device and AR-service availability check. The answer is the
// system property `oriscene.arcore.availability` (an Availability name, SUPPORTED_INSTALLED by default),
// which stands for what the device and its installed AR service would report.
package com.google.ar.core

import android.content.Context

class ArCoreApk private constructor() {
    enum class Availability(val isSupported: Boolean) {
        UNSUPPORTED_DEVICE_NOT_CAPABLE(false),
        SUPPORTED_NOT_INSTALLED(true),
        SUPPORTED_INSTALLED(true),
    }

    /** Answers at once on the calling thread. */
    fun checkAvailabilityAsync(context: Context, callback: (Availability) -> Unit) {
        callback(Availability.valueOf(System.getProperty(AVAILABILITY_PROPERTY, "SUPPORTED_INSTALLED")!!))
    }

    companion object {
        internal const val AVAILABILITY_PROPERTY = "oriscene.arcore.availability"
        private val instance = ArCoreApk()

        @JvmStatic
        fun getInstance(): ArCoreApk = instance
    }
}
