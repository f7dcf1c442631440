/*
 * Once a Firebase user is available, posts a usage record of the user id and the event type
 * through the shared Volley queue, ignoring the reply and any error.
 */
package app.auth

import com.android.volley.Request.Method
import com.google.firebase.auth.FirebaseUser
import org.jdeferred.DoneCallback

class UserStatSender(private val type : String) : DoneCallback<FirebaseUser>{

    override fun onDone(user: FirebaseUser) {

        val request = GsonRequest(
                Method.POST,
                "https://dashboard.example/api/stat/event",
                UsageRecord(user.uid,type),
                Void::class.java,
                VoidResponseListener,
                StatErrorHandler::handleError
        )
        App.requestQueue.add(request)

    }

}
