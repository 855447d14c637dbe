// The app's start on Robolectric: Robolectric creates MainApplication from the manifest and launches
// MainActivity; then this example does the JavaScript bundle's part through the host and prints what
// it gets. Run it with the README's start command.
package kr.co.sydavo.oriscene

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
  @Test
  fun start() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    val host = (activity.application as MainApplication).reactHost
    println("== MainActivity running: component ${host.surfaceComponent}, delegate ${activity.reactActivityDelegate}")
    println("== host packages: ${host.packages.map { it.javaClass.simpleName }}")
    println("== host modules: ${host.modules.keys}")
    mapExample(host, activity)
    uploadExample(host, activity)
    arViewExample(host, activity)
    captureExtrasExample(host, activity)
  }
}
