/*
 * Rebuilds ObservationSource values from a parcel, where each is stored as an int code.
 */
package app.color

import android.os.Parcel
import android.os.Parcelable

internal class ObservationSourceCreator : Parcelable.Creator<ObservationSource> {

    /**
     * Unknown or unmapped ints fall back to Manual, so unparcelling never yields null.
     */
    override fun createFromParcel(parcel: Parcel) : ObservationSource = ObservationSource.fromCode(parcel.readInt()) ?: ObservationSource.Manual

    /**
     * Returns an array of nulls of the requested size, as Parcelable.Creator requires.
     */
    override fun newArray(i : Int) : Array<ObservationSource?> = arrayOfNulls(i)
}
