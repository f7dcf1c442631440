/*
 * Stacks five children in a FrameLayout: an outer ring, a rotating scan radius inset by 5dp, a
 * centred icon, a centred NixView and a rotating scan line. It shows or hides them by alpha
 * according to a scan state. As a listener of a DeviceScanner, it turns change callbacks into
 * refreshState, which derives the state from Bluetooth availability, the current device and the
 * preferred device and passes it to setState. setState fades the children, picks the icon image
 * and the NixView look, and starts or ends the repeating rotation of the scan visuals. The tint
 * colour and an optional background colour decide the colours the children use.
 */
package com.bratavan.scan.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Paint
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import app.sdk.devices.R
import app.scan.device.Device
import app.scan.device.DeviceState
import app.navigation.UIConfiguration
import com.bratavan.scan.device.DeviceScanner

/**
 * Shows the state of the device scanner: scanning, connecting, connected,
 * locked or Bluetooth unavailable.
 */
class DeviceStatusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), DeviceScanner.DeviceListener {

    /* Scan state and view */
    private enum class ScanState {
        /**
         * This is the initial state and the fallback when there is neither a current nor a
         * preferred device; only the outer ring is visible in it.
         */
        UNKNOWN,
        NO_BLUETOOTH,
        LOCKED,
        SCANNING,
        CONNECTING,
        CONNECTED,
    }

    private val outerCircleDrawable: ShapeDrawable
    private val outerCircle: View
    private val scanRadius: View
    private val icon: ImageView
    private val nixView: NixView
    private val scanLine: View

    private var state: ScanState = ScanState.UNKNOWN
    private var scanner: DeviceScanner? = null
    private var runningAnimator: Animator? = null
    private var backgroundColor: Int? = null

    /**
     * The setter pushes the colour to every tinted child, so it can run only after all children
     * exist.
     */
    private var tintColor: Int = UIConfiguration.instance.tintColor
        set(value) {
            field = value
            outerCircleDrawable.paint.color = value
            scanRadius.backgroundTintList = ColorStateList.valueOf(value)
            scanLine.backgroundTintList = ColorStateList.valueOf(value)
            icon.imageTintList = ColorStateList.valueOf(value)
            nixView.tintColor = value
        }

    init {
        val strokeWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics
        )

        this.outerCircleDrawable = ShapeDrawable(OvalShape())
        outerCircleDrawable.paint.run {
            style = Paint.Style.STROKE
            color = tintColor
            this.strokeWidth = strokeWidth
        }
        // The oval is stroked on its bounds, so insetting by half the stroke width keeps the outer
        // half of the stroke inside the view instead of clipped.
        val inset = (strokeWidth * 0.5f).toInt()
        this.outerCircle = View(context)
        outerCircle.background =
            InsetDrawable(outerCircleDrawable, inset, inset, inset, inset)
        addView(
            outerCircle,
            LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        this.scanRadius = View(context)
        scanRadius.background = context.getDrawable(R.drawable.device_status_view_scan_radius)
        val margin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 5f, context.resources.displayMetrics
        ).toInt()
        addView(scanRadius, LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ).apply {
            this.setMargins(margin, margin, margin, margin)
        })

        this.icon = ImageView(context)
        addView(icon, LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))

        this.nixView = NixView(context)
        val width = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 46f, context.resources.displayMetrics
        ).toInt()
        val height = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 37f, context.resources.displayMetrics
        ).toInt()
        addView(nixView, LayoutParams(width, height, Gravity.CENTER))

        this.scanLine = View(context)
        scanLine.background = context.getDrawable(R.drawable.device_status_scan_line)
        addView(scanLine, LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        // Assigning the property to itself runs its setter, which the initializer does not, so the
        // children get their first tint here.
        this.tintColor = tintColor
    }

    private fun setState(newState: ScanState, animated: Boolean) {
        // Animated, an unchanged state returns at once, so nothing is faded, tinted or restarted.
        // Set without animation (the first state, a new background colour) it is applied again.
        if (state == newState && animated) return
        state = newState

        // Visibility per state: NixView shows while scanning or connecting, the scan radius and
        // line only while scanning, the outer ring in every state but CONNECTED, and the icon for
        // NO_BLUETOOTH, LOCKED and CONNECTED.
        val nixViewAlpha =
            if (newState == ScanState.CONNECTING ||
                newState == ScanState.SCANNING
            ) 1f
            else 0f
        val scanRadiusAlpha = if (newState == ScanState.SCANNING) 1f else 0f
        val outerCircleAlpha = if (newState == ScanState.CONNECTED) 0f else 1f
        val iconAlpha =
            when (newState) {
                ScanState.NO_BLUETOOTH,
                ScanState.LOCKED,
                ScanState.CONNECTED -> 1f

                else -> 0f
            }

        if (animated) {
            val list = listOf(
                ObjectAnimator.ofFloat(nixView, View.ALPHA, nixViewAlpha),
                ObjectAnimator.ofFloat(scanRadius, View.ALPHA, scanRadiusAlpha),
                ObjectAnimator.ofFloat(scanLine, View.ALPHA, scanRadiusAlpha),
                ObjectAnimator.ofFloat(outerCircle, View.ALPHA, outerCircleAlpha),
                ObjectAnimator.ofFloat(icon, View.ALPHA, iconAlpha),
            )

            for (a in list) {
                // Each fade runs from the child's current alpha to its target over 500 ms.
                a.duration = 500
            }

            val set = AnimatorSet()
            set.playTogether(list)
            set.start()
        } else {
            nixView.alpha = nixViewAlpha
            scanRadius.alpha = scanRadiusAlpha
            scanLine.alpha = scanRadiusAlpha
            outerCircle.alpha = outerCircleAlpha
            icon.alpha = iconAlpha
        }

        // While scanning over a set background colour, NixView takes that colour; in every other
        // case it uses the tint.
        nixView.tintColor = if (newState == ScanState.SCANNING && backgroundColor != null) {
            backgroundColor!!
        } else {
            tintColor
        }

        nixView.appearance = if (newState == ScanState.CONNECTING) {
            NixView.Appearance.SPINNING
        } else {
            NixView.Appearance.BORDERED
        }

        // CONNECTED clears the image, so the visible icon slot is empty; other states keep the
        // previous image, hidden by alpha 0.
        when (newState) {
            ScanState.NO_BLUETOOTH -> {
                icon.setImageResource(R.drawable.device_status_view_no_bluetooth)
            }

            ScanState.LOCKED -> {
                icon.setImageResource(R.drawable.device_status_view_locked)
            }

            ScanState.CONNECTED -> {
                icon.setImageBitmap(null)
            }

            else -> {}
        }

        // Ending the previous rotation first means at most one rotation set runs, whatever the new
        // state.
        runningAnimator?.end()
        runningAnimator = null

        if (newState == ScanState.SCANNING) {
            val list = listOf(
                ObjectAnimator.ofFloat(scanRadius, View.ROTATION, 0f, 360f),
                ObjectAnimator.ofFloat(scanLine, View.ROTATION, 0f, 360f)
            )

            for (animator in list) {
                animator.duration = 4000
                animator.interpolator = LinearInterpolator()
                // At 4000 ms per turn, 100,000 repeats keep it turning for about 400,000 seconds,
                // roughly 111 hours.
                animator.repeatCount = 100_000
            }

            val set = AnimatorSet()
            set.playTogether(list)
            set.start()

            runningAnimator = set
        }
    }

    override fun setBackgroundColor(color: Int) {
        super.setBackgroundColor(color)
        // Kept for the NixView tint while scanning; the state is reapplied without animation so
        // that tint updates.
        backgroundColor = color
        setState(state, false)
    }

    fun setDeviceScanner(scanner: DeviceScanner?) {
        // Moves the listener from the old scanner to the new one; passing null only detaches and
        // leaves the current state shown, since refreshState returns without a scanner.
        this.scanner?.let { it.removeListener(this) }
        this.scanner = scanner
        this.scanner?.addListener(this)
        refreshState(false)
    }

    /**
     * Only this callback and onScanStateChanged re-read the scanner. The other callbacks leave the view
     * unchanged.
     */
    override fun onDeviceChanged(device: Device) {
        refreshState(true)
    }

    override fun onDeviceAdded(device: Device, index: Int) {
        // Do nothing
    }

    override fun onDevicesRemoved(indexes: List<Int>) {
        // Do nothing
    }

    override fun onScanStateChanged() {
        refreshState(true)
    }

    override fun onDeviceConnecting(device: Device) {
        // Do nothing
    }

    override fun onDeviceConnected(device: Device) {
        // Do nothing
    }

    override fun onDeviceDisconnected(device: Device) {
        // Do nothing
    }

    private fun refreshState(animated: Boolean) {
        val scanner = this.scanner ?: return
        val currentDevice = scanner.currentDevice

        // Checks run in priority order: with Bluetooth off, the view shows NO_BLUETOOTH even if a
        // device is Ready.
        if (!scanner.isBluetoothEnabled) {
            setState(ScanState.NO_BLUETOOTH, animated)
        } else if (currentDevice != null) {
            // Device states other than Connecting, Ready and Locked still show as scanning.
            when (currentDevice.state) {
                DeviceState.Connecting -> setState(ScanState.CONNECTING, animated)
                DeviceState.Ready -> setState(ScanState.CONNECTED, animated)
                DeviceState.Locked -> setState(ScanState.LOCKED, animated)
                else -> setState(ScanState.SCANNING, animated)
            }
        } else if (scanner.hasPreferredDevice()) {
            // A preferred device with no current one also shows as scanning.
            setState(ScanState.SCANNING, animated)
        } else {
            setState(ScanState.UNKNOWN, animated)
        }
    }
}
