/*
 * Sets up the application process. It lazily builds the Expo React host from the autolinked
 * package list and supplies WorkManager's configuration. In onCreate it sets the release level,
 * loads React Native, then notifies Expo's lifecycle dispatcher, and it forwards configuration
 * changes to that dispatcher as well.
 */
package kr.co.sydavo.oriscene

import android.app.Application
import android.content.res.Configuration
import androidx.work.Configuration as WorkConfiguration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication, WorkConfiguration.Provider {

/**
 * Built on first access rather than in onCreate.
 */
override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked yet can be added manually here.
        },
    )
  }

  /** WorkManager starts on first use with this configuration: androidx.startup, which would start it, is not merged in. */
  override val workManagerConfiguration: WorkConfiguration
    get() = WorkConfiguration.Builder().build()

  override fun onCreate() {
    super.onCreate()
    // Must be set before loadReactNative. "stable".uppercase() is "STABLE", and a failed lookup
    // also falls back to STABLE.
    DefaultNewArchitectureEntryPoint.releaseLevel =
      try {
        ReleaseLevel.valueOf("stable".uppercase())
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    // Runs only after React Native has been loaded.
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
