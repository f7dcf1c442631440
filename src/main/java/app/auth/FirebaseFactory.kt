/*
 * Supplies the lazy initializer that builds the shared FirebaseSync instance.
 */
package app.auth

object FirebaseFactory : () -> FirebaseSync {
    override fun invoke(): FirebaseSync = FirebaseSync()
}
