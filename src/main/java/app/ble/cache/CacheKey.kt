/*
 * Pairs a characteristic UUID, parsed from text when constructed, with its service UUID.
 */
package app.ble.cache

import java.util.UUID

class CacheKey(uuidStr: String, val service: UUID, val lifetime: Int) {

    val tag = "BleCache"
    val uuid = UUID.fromString(uuidStr)

    fun keyWithPrefix(prefix: String) = prefix + ":$uuid"
}
