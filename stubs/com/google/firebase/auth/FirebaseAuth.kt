/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served): a plain
 * sign-in service that lets the app's code run. A sign-in answers on the main looper through a real
 * play-services Task with a user of a fresh uid; with no active network it fails with
 * FirebaseNetworkException, as the real service does. Only the members the app calls.
 */
package com.google.firebase.auth

import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseNetworkException
import java.util.IdentityHashMap
import java.util.UUID

class FirebaseAuth private constructor(private val app: FirebaseApp) {

    companion object {
        /** One per FirebaseApp object: an app deleted and made again gets a new one. */
        private val instances = IdentityHashMap<FirebaseApp, FirebaseAuth>()

        @JvmStatic
        @Synchronized
        fun getInstance(app: FirebaseApp): FirebaseAuth = instances.getOrPut(app) { FirebaseAuth(app) }
    }

    /** The signed-in user, null until a sign-in succeeds. */
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    /** An anonymous user already signed in is kept; else a new one is made. */
    fun signInAnonymously(): Task<AuthResult> = signIn { currentUser ?: newUser() }

    /** Signs in a new user: there is no token server here to tell the token's uid. */
    fun signInWithCustomToken(token: String): Task<AuthResult> = signIn { newUser() }

    /**
     * The uid is 28 random hexadecimal characters made here; real uids are issued by the Firebase
     * server.
     */
    private fun newUser() = FirebaseUser(UUID.randomUUID().toString().replace("-", "").take(28))

    private fun signIn(user: () -> FirebaseUser): Task<AuthResult> {
        val source = TaskCompletionSource<AuthResult>()
        Handler(Looper.getMainLooper()).post {
            val connectivity = app.applicationContext.getSystemService(ConnectivityManager::class.java)
            @Suppress("DEPRECATION")
            if (connectivity?.activeNetworkInfo?.isConnected != true) {
                source.setException(FirebaseNetworkException("A network error has occurred"))
            } else {
                val signedIn = user()
                currentUser = signedIn
                source.setResult(Result(signedIn))
            }
        }
        return source.task
    }

    private class Result(override val user: FirebaseUser) : AuthResult
}

interface AuthResult {
    val user: FirebaseUser?
}

class FirebaseUser internal constructor(val uid: String)
