/*
 * Lists the device variants that colour data is measured for, each with its stored code, white
 * point and sort rank.
 */
package app.color.query

import app.color.Illuminant

enum class Variant(val code: String) {
    NixClassic("nix1"), NixD50("nix2"), NixD65("nix3");

    /**
     * NixClassic and NixD50 share the D50 white point, so the white point alone cannot tell them
     * apart.
     */
    fun getIlluminant(): Illuminant {
        return when (this) {
            NixClassic -> Illuminant.D50_2
            NixD50 -> Illuminant.D50_2
            NixD65 -> Illuminant.D65_10
        }
    }

    /**
     * Lower means preferred: NixD50 1, NixClassic 2, NixD65 3. This differs from the declaration
     * order.
     */
    fun getRank(): Int {
        return when (this) {
            NixClassic -> 2
            NixD50 -> 1
            NixD65 -> 3
        }
    }

    companion object {
        /**
         * Compares codes exactly, case included, and returns null for an unknown code.
         */
        fun fromCode(code: String) = values().find {
            it.code == code
        }
    }
}
