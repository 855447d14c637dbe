// Stand-in for Expo's ApplicationLifecycleDispatcher: hands the application's creation and
// configuration changes on to the registered Expo listeners.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  interface Listener {
    fun onCreate(application: Application) {}
    fun onConfigurationChanged(newConfig: Configuration) {}
  }

  val listeners = mutableListOf<Listener>()

  @JvmStatic
  fun onApplicationCreate(application: Application) {
    listeners.toList().forEach { it.onCreate(application) }
  }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    listeners.toList().forEach { it.onConfigurationChanged(newConfig) }
  }
}
