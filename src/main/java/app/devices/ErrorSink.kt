package app.devices

import app.auth.GsonRequest

/**
 * Ignore any errors during the scan stat.
 */
object ErrorSink : (GsonRequest.ApiError) -> Unit {
    /**
     * Does nothing, so a failed stat upload changes no app state.
     */
    override fun invoke(error: GsonRequest.ApiError) {
    }
}
