// Stand-in for React Native's DefaultReactActivityDelegate: the default delegate, which also says
// whether Fabric renders the component.
package com.facebook.react.defaults

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

open class DefaultReactActivityDelegate(
  activity: ReactActivity,
  mainComponentName: String?,
  val fabricEnabled: Boolean,
) : ReactActivityDelegate(activity, mainComponentName)
