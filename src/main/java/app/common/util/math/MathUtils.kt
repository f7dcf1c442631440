/*
 * Maps a value onto a pixel range in reverse, for example max 100, value 25, length 200, start 10
 * gives 75/100*200+10 = 160.
 */
package app.common.util.math

object MathUtils {
    /**
     * Maps value in 0..max, reversed, onto a range of the given length that begins at start: max
     * gives start and 0 gives start + length. BatteryView draws its charge from the bottom so.
     */
    @JvmStatic
    fun mapRange(max: Float, value: Float, length: Float, start: Float): Float =
        (max - value) / max * length + start
}
