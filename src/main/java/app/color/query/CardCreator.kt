/*
 * Rebuilds a Card from a parcel by reading its fields in a fixed order: id, collection code, code,
 * name, page, then a Lab colour.
 */
package app.color.query

import android.os.Parcel
import android.os.Parcelable
import app.color.LabColor

class CardCreator : Parcelable.Creator<Card> {
    override fun createFromParcel(parcel: Parcel): Card {
        // Reads must follow the exact order and types used when writing the parcel; one mismatch
        // misreads every later field.
        val id = parcel.readInt()
        // May be null. It is passed to Card as it is, unlike code and name.
        val collectionCode = parcel.readString()
        val code = parcel.readString()
        val name = parcel.readString()
        val page = parcel.readInt()
        val lab = parcel.readParcelable<LabColor>(LabColor::class.java.classLoader)
        // A null code, name or colour throws here instead of producing a partial Card.
        return Card(id,collectionCode,code!!,name!!,page,lab!!)
    }

    override fun newArray(size: Int): Array<Card?>
            = arrayOfNulls(size)
}
