/*
 * Anything that can give its color as a LabColor value.
 */
package app.color

interface ColorProvider {
    fun toLab(): LabColor
}
