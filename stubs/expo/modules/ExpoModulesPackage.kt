// Stand-in for Expo's ExpoModulesPackage: the package that holds the app's list of Expo modules.
package expo.modules

import com.facebook.react.ReactPackage
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage(val modules: List<Class<out Module>>) : ReactPackage
