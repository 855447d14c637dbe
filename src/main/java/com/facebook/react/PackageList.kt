// The app's package list, as React Native's autolinking generates it: the Expo package, holding the
// project's Expo modules.
package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackage
import kr.co.sydavo.oriscene.fieldcapture.OrisceneFieldCaptureModule
import kr.co.sydavo.oriscene.navermap.OrisceneNaverMapModule

class PackageList(private val application: Application) {
  val packages: MutableList<ReactPackage>
    get() =
      mutableListOf(
        ExpoModulesPackage(
          listOf(
            OrisceneFieldCaptureModule::class.java,
            OrisceneNaverMapModule::class.java,
          )
        )
      )
}
