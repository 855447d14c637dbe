// Stand-in for React Native's ReactPackage: one entry of the app's package list.
package com.facebook.react

interface ReactPackage
