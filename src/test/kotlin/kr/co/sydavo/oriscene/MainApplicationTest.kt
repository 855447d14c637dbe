/*
 * Three Robolectric tests of app start-up. The first drives MainActivity through setup() and
 * checks how the React host was wired: the release level, the splash screen's activity, the
 * wrapped delegate, the surface component, the current activity and the single package. The second
 * checks that a back press finishes the activity. The third checks that a configuration change on
 * the application reaches listeners registered on the Expo ApplicationLifecycleDispatcher.
 */
package kr.co.sydavo.oriscene

import android.content.res.Configuration
import org.robolectric.RuntimeEnvironment
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoModulesPackage
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
  @Test
  fun appStartsMainComponentOnHostBuiltFromPackageList() {
    // Robolectric's setup() takes the activity through create, start and resume, so the host is
    // expected to be built and bound by the time the asserts run.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val app = activity.application as MainApplication

    assertEquals(ReleaseLevel.STABLE, ReactNativeApplicationEntryPoint.loadedReleaseLevel)
    assertSame(activity, SplashScreenManager.registeredActivity)
    // The cast fails the test if the activity's delegate is not wrapped; the wrapped delegate is
    // then checked to be the default React one.
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertTrue(wrapper.delegate is DefaultReactActivityDelegate)
    assertEquals("main", app.reactHost.surfaceComponent)
    assertSame(activity, app.reactHost.currentActivity)
    // single() throws unless the host holds exactly one package.
    assertTrue(app.reactHost.packages.single() is ExpoModulesPackage)
  }

  @Test
  fun backPressTakesDefaultPathAndFinishes() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // The deprecated back handler is called directly; finishing shows the default path was taken.
    @Suppress("DEPRECATION") activity.onBackPressed()
    assertTrue(activity.isFinishing)
  }

  @Test
  fun configurationChangeReachesExpoDispatcher() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val seen = mutableListOf<Configuration>()
    ApplicationLifecycleDispatcher.listeners +=
      object : ApplicationLifecycleDispatcher.Listener {
        override fun onConfigurationChanged(newConfig: Configuration) {
          seen += newConfig
        }
      }
    // The current configuration is copied and only fontScale is changed, so the assert can compare
    // against this exact object.
    val config = Configuration(app.resources.configuration).apply { fontScale = 1.5f }
    app.onConfigurationChanged(config)
    // Comparing whole lists also checks that the change was delivered exactly once.
    assertEquals(listOf(config), seen)
  }
}
