// Stand-in for Expo's SplashScreenManager: records the activity the splash screen is shown on.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  var registeredActivity: Activity? = null
    private set

  @JvmStatic
  fun registerOnActivity(activity: Activity) {
    registeredActivity = activity
  }
}
