/*
 * Shows one device's properties as translated key/value rows under a header image. onAttach binds
 * the scanner service through DeviceServiceConnection, which sets scanner and registers this
 * fragment as a listener, and starts loading the device's info. When that load finishes,
 * DeviceLoadCallback calls refresh. Device-change events also redraw the list. onDetach unbinds,
 * unregisters, cancels pending loads and swaps in a fresh task scope.
 */
package app.devices

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.auth.AssetLoader
import app.auth.TaskScope
import app.auth.Translation
import app.navigation.UIConfiguration
import app.scan.device.Device
import androidx.fragment.app.Fragment
import com.bratavan.scan.device.DeviceScanner

class DeviceFragment : Fragment(), DeviceScanner.DeviceListener {

    /**
     * Set by DeviceServiceConnection once the service binds, and cleared on disconnect or detach;
     * null while unbound.
     */
    var scanner: DeviceScanner? = null

    private val connection = DeviceServiceConnection(this)

    /**
     * cancelTasks and scope come from one cancellable pair and must always be replaced together.
     */
    private var cancelTasks: () -> Unit
    private var scope: TaskScope

    private lateinit var header: ImageView
    private lateinit var keyValueList: LinearLayout
    /**
     * Set only through newInstance; while null, every redraw shows an empty list.
     */
    private var device: Device? = null

    /**
     * Builds the first cancel/scope pair, so onAttach has a live scope.
     */
    init {

        val p = TaskScope.child(TaskScope.create())
        cancelTasks = p.first
        scope = p.second

    }

    override fun onDeviceDisconnected(device: Device) {
        // NOOP
    }

    /**
     * Redraws from the fragment's own device rather than the argument, reading its current
     * properties.
     */
    override fun onDeviceChanged(device: Device) {
        val props = this.device?.properties ?: emptyList()
        showKeyValues(props)
    }

    override fun onDeviceAdded(device: Device, index: Int) {
        // NOOP
    }

    override fun onDeviceConnecting(device: Device) {
        // NOOP
    }

    override fun onDeviceConnected(device: Device) {
        // NOOP
    }

    override fun onDevicesRemoved(indexes: List<Int>) {
        // NOOP
    }

    override fun onScanStateChanged() {
        // NOOP
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val v = inflater.inflate(R.layout.fragment_device, container, false)
        v.setBackgroundColor(UIConfiguration.instance.tintHsvColor)

        keyValueList = v.findViewById<LinearLayout>(R.id.fragment_device_keyvalues)
        header = v.findViewById<ImageView>(R.id.fragment_device_header)
        val drawable = AssetLoader.loadDrawable(this.resources, "DeviceImpression_Nix@3x.png") as BitmapDrawable
        // The xxhigh target density makes the @3x asset scale as a 480 dpi bitmap.
        drawable.setTargetDensity(DisplayMetrics.DENSITY_XXHIGH)
        header.setImageDrawable(drawable)

        // The device's info may not be loaded yet; the list fills again on refresh.
        val props = device?.properties ?: emptyList()
        showKeyValues(props)

        return v

    }

    /**
     * Fills up the list with key-value entries.
     */
    private fun showKeyValues(entries: List<Pair<String, String>>) {

        // Clearing first keeps repeated refreshes from stacking duplicate rows; an empty list
        // leaves the container empty.
        keyValueList.removeAllViews()
        val typeface = UIConfiguration.instance.regularTypeface
        for ((i, p) in entries.withIndex()) {

            // With a null parent, the row's root layout params are dropped and addView applies the
            // container's defaults.
            val view = layoutInflater.inflate(R.layout.fragment_device_keyvalue, null)
            val key = view.findViewById<TextView>(R.id.fragment_device_keyvalue_key)
            val value = view.findViewById<TextView>(R.id.fragment_device_keyvalue_value)
            key.text = Translation.translate(p.first)
            value.text = p.second
            value.setTypeface(typeface)

            // Only the last row hides its divider: with three entries, the row at i == 2 loses its
            // separator while rows 0 and 1 keep theirs.
            if (i == entries.size - 1)
                view.findViewById<View>(R.id.fragment_device_keyvalue_separator).visibility = View.GONE

            keyValueList.addView(view)

        }

    }

    /**
     * Refreshes the entries you see.
     */
    public fun refresh() {
        // Needs onCreateView to have run, since showKeyValues reads the lateinit keyValueList.
        val props = this.device?.properties ?: emptyList()
        showKeyValues(props)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Pairs with the unbind in onDetach, so each attach binds the scanner service once.
        activity!!.bindService(Intent(activity, DeviceScanner::class.java), connection, Context.BIND_AUTO_CREATE)
        // A null device skips connecting; scope lets the pending connect be cancelled in onDetach.
        device?.loadInfo(scope)?.done(DeviceLoadCallback(this))
    }

    override fun onDetach() {

        super.onDetach()

        /*
         * Unbind from the service.
         */

        activity!!.unbindService(connection)
        // Cleared here because unbinding does not trigger onServiceDisconnected; removing the
        // listener stops further change callbacks.
        scanner?.removeListener(this)
        scanner = null

        /*
         * Terminate all pending background tasks.
         */

        cancelTasks()

        // A fresh pair replaces the cancelled one so a later attach can start new loads.
        val p = TaskScope.child(TaskScope.create())
        cancelTasks = p.first
        scope = p.second

    }

    companion object {

        @JvmStatic
        fun newInstance(device: Device): Fragment {
            val f = DeviceFragment()
            f.device = device
            return f
        }

    }

}
