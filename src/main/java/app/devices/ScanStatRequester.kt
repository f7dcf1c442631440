package app.devices

import app.auth.App
import app.auth.GsonRequest
import app.color.contrast.ColorMatch
import com.google.firebase.auth.FirebaseUser
import org.jdeferred.DoneCallback

class ScanStatRequester(

    private val match: ColorMatch,
    private val saved: Boolean

) : DoneCallback<FirebaseUser> {

    /**
     * result may be null; ScanStat accepts a null scan, so the stat is still sent.
     */
    override fun onDone(result: FirebaseUser?) {

        /*
         * Report the stat to the backend.
         */

        val m = ScanStat(match, result, saved)
        // ScanStat.gson carries the date, source and illuminant adapters this body needs.
        val r = GsonRequest<Void>(
            1,
            "https://dashboard.example/api/stat/scan",
            m,
            Void::class.java,
            VoidSink,
            ResultMapper,
            ScanStat.gson
        )

        App.requestQueue.add(r)

    }

}
