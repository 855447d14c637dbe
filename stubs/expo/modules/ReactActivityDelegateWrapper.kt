// Stand-in for Expo's ReactActivityDelegateWrapper: wraps the app's delegate and hands each lifecycle
// call on to it.
package expo.modules

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  val isNewArchitectureEnabled: Boolean,
  val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override val mainComponentName: String?
    get() = delegate.mainComponentName

  override val reactHost: ReactHost?
    get() = delegate.reactHost

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onDestroy() = delegate.onDestroy()
}
