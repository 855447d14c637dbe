// Stand-in for Expo's AppContext: what a module or view gets from the host.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost

class AppContext(val host: ReactHost, context: Context) {
  val reactContext: Context? = context

  val currentActivity: Activity?
    get() = host.currentActivity
}
