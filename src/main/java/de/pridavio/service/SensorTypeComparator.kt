/*
 * Sorts map entries keyed by motion sensor in ascending order of the sensor's Android type and
 * ignores the entry values.
 */
package de.pridavio.service

import de.pridavio.sensor.MotionSensor

private class SensorTypeComparator :
    Comparator<Map.Entry<MotionSensor, *>> {
    override fun compare(
        a: Map.Entry<MotionSensor, *>,
        b: Map.Entry<MotionSensor, *>
    ): Int = compareValues(a.key.androidType, b.key.androidType)
}
