package com.bratavan.deck.deckNative

/**
 * The pictures' recolouring: in the masked area of the RGB picture, shifts lightness by dL and sets
 * a and b to the target's, in place. Its body is written by the impressions issue.
 */
object DeckNativeJNI {
    @JvmStatic
    fun colorize_colorize(imgMat: Long, grayMaskMat: Long, dL: Double, a: Double, b: Double) {
        TODO("recolouring: written by the impressions issue")
    }
}
