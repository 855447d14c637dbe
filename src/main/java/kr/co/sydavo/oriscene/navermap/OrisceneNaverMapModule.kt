/*
 * Exposes an Expo module that reports whether the native map can be used and registers the map
 * view with its props, events and teardown. Values coming from JavaScript are replaced by defaults
 * when null before they reach the view. Host activity foreground, background and destroy events go
 * to static handlers on the view class rather than to single view instances.
 */
package kr.co.sydavo.oriscene.navermap

import android.content.Context
import android.content.pm.PackageManager
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class OrisceneNaverMapModule : Module() {
  companion object {
    const val CLIENT_ID_META = "com.naver.maps.map.CLIENT_ID"

    /**
     * A whitespace-only id is trimmed to empty, so it counts as not configured.
     */
    fun hasClientId(context: Context): Boolean = readClientId(context).isNotEmpty()

    // Reads the client id from the manifest meta-data, or "" when it is absent or unreadable.
    fun readClientId(context: Context): String =
      try {
        val metaData =
          context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData ?: return ""
        metaData.getString(CLIENT_ID_META)?.trim() ?: ""
      } catch (_: Exception) {
        ""
      }
  }

  /**
   * Looked up on every access, so getNativeMapInfo throws instead of answering once the React
   * context is gone.
   */
  private val context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  override fun definition() =
    ModuleDefinition {
      Name("OrisceneNaverMap")

      AsyncFunction("getNativeMapInfo") {
        // Only clientIdConfigured is actually checked; the other two entries are always true.
        mapOf(
          "available" to true,
          "hybridSupported" to true,
          "clientIdConfigured" to hasClientId(context),
        )
      }

      View(OrisceneNaverMapView::class) {
        Prop("pointsJson") { view: OrisceneNaverMapView, json: String? ->
          view.setPointsJson(json)
        }
        // Null props fall back to 0 for counts, 0.0 for heading and false for flags, except
        // interactive, which defaults to true.
        Prop("completedCount") { view: OrisceneNaverMapView, count: Int? ->
          view.setCompletedCount(count ?: 0)
        }
        Prop("headingDegrees") { view: OrisceneNaverMapView, deg: Double? ->
          view.setHeadingDegrees(deg ?: 0.0)
        }
        Prop("needsRecapture") { view: OrisceneNaverMapView, flag: Boolean? ->
          view.setNeedsRecapture(flag ?: false)
        }
        Prop("trackUncertain") { view: OrisceneNaverMapView, flag: Boolean? ->
          view.setTrackUncertain(flag ?: false)
        }
        Prop("interactive") { view: OrisceneNaverMapView, flag: Boolean? ->
          view.setInteractive(flag ?: true)
        }
        Events("onMapReady", "onMapError")
        OnViewDestroys { view: OrisceneNaverMapView ->
          view.destroyMap()
        }
      }

      // Forward host activity lifecycle to the map views.
      OnActivityEntersForeground {
        OrisceneNaverMapView.onActivityForegrounded()
      }

      OnActivityEntersBackground {
        OrisceneNaverMapView.onActivityBackgrounded()
      }

      OnActivityDestroys {
        OrisceneNaverMapView.destroyAll()
      }
    }
}
