/*
 * Converts each calibration record into a Lab color tagged with the illuminant its sensor type
 * uses. It keeps list order and size, so an empty input yields an empty list.
 */
package app.bluetooth.scan

import app.color.Illuminant
import app.color.LabColor
import app.sensor.ble.ColorCalibration
import org.jdeferred2.DoneFilter

object ColorMapper : DoneFilter<List<ColorCalibration>, List<LabColor>> {
    override fun filterDone(result: List<ColorCalibration>): List<LabColor> {
        return result.map {
            // Sensor type 4 reports under D50/2°, every other type under D65/10°
            val illuminant = when (it.sensorType) {
                4 -> Illuminant.D50_2
                else -> Illuminant.D65_10
            }
            val (l, a, b) = it.computeLab()
            LabColor(l, a, b, illuminant)
        }
    }
}
