/*
 * Rebuilds an Illuminant from the single Int code written by writeToParcel, with D50_2 for an
 * unknown code.
 */
package app.color

import android.os.Parcel
import android.os.Parcelable

@Suppress("unused")
internal class IlluminantCreator : Parcelable.Creator<Illuminant> {
    override fun createFromParcel(source: Parcel): Illuminant {
        return Illuminant.fromCode(source.readInt()) ?: Illuminant.D50_2
    }

    override fun newArray(size: Int): Array<Illuminant?> = arrayOfNulls(size)
}
