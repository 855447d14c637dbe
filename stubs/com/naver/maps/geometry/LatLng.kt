// Stand-in for the Naver Map SDK's LatLng: a geographic coordinate in degrees.
package com.naver.maps.geometry

data class LatLng(val latitude: Double, val longitude: Double)
