@file:JvmName("NativeSensorBatchControllerKt")

package kr.co.sydavo.oriscene.fieldcapture

import android.hardware.Sensor

const val STANDARD_GRAVITY_METERS_PER_SECOND_SQUARED: Double = 9.80665

// Accelerometer readings are converted from m/s² to units of g.
fun normalizeSensorAxis(sensorType: Int, value: Float): Double =
    if (sensorType == Sensor.TYPE_ACCELEROMETER) {
        // A reading of 19.6133 becomes 2.0; gyroscope and magnetometer values pass through
        // unchanged.
        value / STANDARD_GRAVITY_METERS_PER_SECOND_SQUARED
    } else {
        value.toDouble()
    }
