// Stand-in for React Native's ReactActivityDelegate: it starts the app's main component on the host
// and tells the host when the activity comes to the foreground, goes to the background or is destroyed.
package com.facebook.react

import android.os.Bundle

open class ReactActivityDelegate(val activity: ReactActivity?, open val mainComponentName: String?) {
  open val reactHost: ReactHost?
    get() = (activity?.application as? ReactApplication)?.reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    val component = mainComponentName ?: return
    reactHost?.startSurface(activity, component)
  }

  open fun onResume() {
    reactHost?.onHostResume(activity)
  }

  open fun onPause() {
    reactHost?.onHostPause(activity)
  }

  open fun onDestroy() {
    reactHost?.onHostDestroy(activity)
  }
}
