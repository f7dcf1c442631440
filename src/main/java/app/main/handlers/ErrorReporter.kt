package app.main.handlers

import io.sentry.SentryClient
import org.jdeferred2.CallbackExceptionHandler

/// Prints and reports exceptions thrown inside promise callbacks.
class ErrorReporter(private val client: SentryClient) : CallbackExceptionHandler
{
    // Prints locally first, then sends to Sentry; the callback type is ignored.
    override fun handleException(callbackType: CallbackExceptionHandler.CallbackType, e: Exception)
    {
        e.printStackTrace()
        client.sendException(e)
    }
}
