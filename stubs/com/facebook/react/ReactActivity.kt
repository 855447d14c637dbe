// Stand-in for React Native's ReactActivity (React Native is a whole host program that cannot run on
// a JVM). It creates the delegate the app asks for and hands the activity's lifecycle on to it.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class ReactActivity : Activity() {
  var reactActivityDelegate: ReactActivityDelegate? = null
    private set

  open fun getMainComponentName(): String? = null

  val mainComponentName: String?
    @JvmName("mainComponentNameValue") get() = getMainComponentName()

  open fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegate(this, mainComponentName)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    reactActivityDelegate = createReactActivityDelegate().also { it.onCreate(savedInstanceState) }
  }

  override fun onResume() {
    super.onResume()
    reactActivityDelegate?.onResume()
  }

  override fun onPause() {
    reactActivityDelegate?.onPause()
    super.onPause()
  }

  override fun onDestroy() {
    reactActivityDelegate?.onDestroy()
    super.onDestroy()
  }

  @Deprecated("Deprecated in Android")
  override fun onBackPressed() {
    invokeDefaultOnBackPressed()
  }

  open fun invokeDefaultOnBackPressed() {
    @Suppress("DEPRECATION") super.onBackPressed()
  }
}
