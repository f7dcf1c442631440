package app.auth

/**
 * Error callback for statistics requests; it does nothing with the error.
 */
object StatErrorHandler {
    fun handleError(error: GsonRequest.ApiError) {
        // errors of the statistics request are ignored
    }
}
