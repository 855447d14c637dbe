/*
 * Hosts the React Native component named "main" in an activity. It registers the Expo splash
 * screen, wraps the default delegate (with the Fabric flag) in Expo's wrapper, and up to Android R
 * sends root tasks to the background on back press instead of finishing them.
 */
package kr.co.sydavo.oriscene

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        SplashScreenManager.registerOnActivity(this)
        // Passes null instead of savedInstanceState, so the superclass restores no saved state
        // when the activity is recreated.
        super.onCreate(null)
    }

  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(this, true, object : DefaultReactActivityDelegate(
          this,
          mainComponentName,
          DefaultNewArchitectureEntryPoint.fabricEnabled
      ){})

  /**
   * On Android R and below, moves root activities to the background instead of finishing them.
   */
  override fun invokeDefaultOnBackPressed() {
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          if (!moveTaskToBack(false)) {
              // For non-root activities, use the default implementation to finish them.
              super.invokeDefaultOnBackPressed()
          }
          // Returns so that a task already moved to the background is not also finished.
          return
      }

      super.invokeDefaultOnBackPressed()
  }
}
