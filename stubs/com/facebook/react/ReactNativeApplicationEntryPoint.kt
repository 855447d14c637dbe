// Stand-in for React Native's ReactNativeApplicationEntryPoint: there are no native libraries to load
// here, so loading React Native records only that it was loaded, and with which release level.
package com.facebook.react

import android.content.Context
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object ReactNativeApplicationEntryPoint {
  var loadedReleaseLevel: ReleaseLevel? = null
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loadedReleaseLevel = DefaultNewArchitectureEntryPoint.releaseLevel
  }
}
