package app.devices

import app.auth.App
import app.auth.GsonRequest
import app.color.contrast.ColorMatch
import com.android.volley.Request
import com.google.firebase.auth.FirebaseUser
import org.jdeferred.DoneCallback

class ScanStatRequester(

    private val match: ColorMatch,
    private val saved: Boolean

) : DoneCallback<FirebaseUser> {

    /**
     * result may be null; ScanStat accepts a null user, so the stat is still sent.
     */
    override fun onDone(result: FirebaseUser?) {

        /*
         * Report the stat to the backend.
         */

        val stat = ScanStat(match, result, saved)
        // ScanStat.gson carries the date, source and illuminant adapters this body needs.
        val request = GsonRequest<Void>(
            Request.Method.POST,
            "https://dashboard.example/api/stat/scan",
            stat,
            Void::class.java,
            VoidSink,
            ErrorSink,
            ScanStat.gson
        )

        App.requestQueue.add(request)

    }

}
