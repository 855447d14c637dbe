// Stand-in for Expo's ExpoReactHostFactory: builds the host from the app's package list.
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  @JvmStatic
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>): ReactHost =
    ReactHost(context, packageList)
}
