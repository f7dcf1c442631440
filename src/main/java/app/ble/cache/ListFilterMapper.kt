package app.ble.cache

import app.auth.color.Illuminant

class ListFilterMapper<D, D_OUT>(private val filter: Illuminant):
        g.a.j<List<Illuminant>, List<Illuminant>>
{
    override fun a(list: List<Illuminant>): List<Illuminant>
    {
        // Appends the filter illuminant, e.g. [A, B] becomes [A, B, filter].
        return list + filter
    }
}
