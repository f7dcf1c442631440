package app.main.handlers

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

/// Service connection that ignores all connection events.
class EmptyServiceConnection : ServiceConnection
{
    // The binder passed in is discarded and disconnects are ignored.
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}
    override fun onServiceDisconnected(name: ComponentName?) {}
}
