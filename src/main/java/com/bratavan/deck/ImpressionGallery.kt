/*
 * Shows NamedColor impressions in a horizontal RecyclerView that snaps to one page, with hairline
 * dividers between items. The constructor starts `ImpressionJsonLoader` and passes its promise
 * result to `ImpressionsLoadedCallback` with this gallery. The adapter is filled through
 * `setItems` and recolored through `setColor`. Each child receives the zoom setting, a reset and
 * this gallery as click listener when it attaches, so a tap reaches `onImpressionSelected`. The
 * child under the centre sets the active index; a scroll that changes it reports `onIndexChanged`
 * and stores the impression's name under `prefKey`.
 */
package com.bratavan.deck

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import app.color.Illuminant
import app.color.LabColor
import app.impression.ActivationRunnable
import app.impression.HairlineDrawable
import app.impression.ImpressionJsonLoader
import app.impression.ImpressionView
import app.impression.ImpressionsLoadedCallback
import app.impression.Prefs
import app.model.colors.NamedColor
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Horizontal, snapping carousel of impressions.
 */
class ImpressionGallery @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr), RecyclerView.OnChildAttachStateChangeListener, View.OnClickListener,
    ImpressionView.OnImpressionLoadedListener {

    /**
     * `onReady` has an empty default body, so implementers only need to supply the other two
     * callbacks.
     */
    interface Listener {
        /** Called when the impression items are ready for display. */
        fun onReady() {}

        /** Called when impression is chosen. */
        fun onImpressionSelected(impressionView: ImpressionView)

        /** Called when current impression is changed. */
        fun onIndexChanged(index: Int)
    }

    var listener: Listener? = null
    /**
     * Read only when a child attaches, so a change reaches views as they attach afterwards.
     */
    var zoomEnabled: Boolean = false
    val prefKey = "ImpressionLast"
    private val adapter: ImpressionAdapter = ImpressionAdapter() // This contains all the available impressions.
    /**
     * Stays true until the first impression is shown; it gates the single posting of
     * `ActivationRunnable`.
     */
    private var initialScrollPending: Boolean = true
    /**
     * Null before the first scroll, so the first `onScrolled` always reports an index.
     */
    private var lastIndex: Int? = null

    init {
        setAdapter(adapter)
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        // Snapping settles one item at the centre, which is the point `activeIndex` and
        // `activeImpressionView` probe.
        PagerSnapHelper().attachToRecyclerView(this)
        val divider = DividerItemDecoration(context, HORIZONTAL)
        divider.setDrawable(HairlineDrawable(this, 0))
        addItemDecoration(divider)
        val task = ImpressionJsonLoader()
        task.execute()
        task.promise().then(ImpressionsLoadedCallback(this))
        addOnChildAttachStateChangeListener(this)
    }

    override fun onChildViewAttachedToWindow(view: View) {
        if (view is ImpressionView) {
            view.setZoomEnabled(zoomEnabled)
            // Runs on every attach, including recycled views coming back at another position.
            view.reset()
            view.setOnClickListener(this)
        }
    }

    override fun onChildViewDetachedFromWindow(view: View) {
        // No-op.
    }

    override fun onClick(view: View) {
        if (view is ImpressionView) {
            listener?.onImpressionSelected(view)
        }
    }

    override fun onImpressionShown(impressionView: ImpressionView) {
        if (initialScrollPending) {
            initialScrollPending = false
            // `handler` is null while the view has no window, and then nothing is posted. The flag
            // is cleared first in either case, so this fires at most once.
            handler?.post(ActivationRunnable(this))
        }
    }

    override fun onScrolled(dx: Int, dy: Int) {
        val currentIndex = activeIndex
        if (lastIndex == null || lastIndex != currentIndex) {
            lastIndex = currentIndex
            listener?.onIndexChanged(currentIndex)

            // Remember the name of the impression in view.
            Prefs.getPreferences(context!!).edit()
                .putString(prefKey, activeImpressionView?.impression?.name ?: "").apply()
        }
    }

    val activeImpressionView: ImpressionView?
        get() {
            return findChildViewUnder(width * 0.5F, height * 0.5F) as? ImpressionView
        }

    var activeIndex: Int
        get() {
            val itemView = findChildViewUnder(width * 0.5F, height * 0.5F) ?: return 0
            // Clamps the adapter position. With 5 items, `NO_POSITION` (-1) becomes 0. With no
            // items, 0 is then capped at -1, so the result is -1.
            return getChildAdapterPosition(itemView).coerceAtLeast(0).coerceAtMost(adapter.impressions.size - 1)
        }
        set(value) {
            // Jumps without animation; the getter reflects the new index only after layout.
            scrollToPosition(value)
        }

    /**
     * Replaces the impressions shown in the gallery.
     */
    fun setItems(list: List<NamedColor>) {
        adapter.replaceImpressions(list)
    }

    /**
     * Sets the color that is passed to every impression view.
     */
    fun setColor(color: LabColor) {
        adapter.color = color
        // Rebinds every item, so each visible view reloads its impression with the new color.
        adapter.notifyDataSetChanged()
    }

    /**
     * Type adapter for the RecyclerView.
     */
    private inner class ImpressionAdapter : RecyclerView.Adapter<ImpressionHolder>() {
        var impressions: List<NamedColor> = emptyList()
        /**
         * Used until `setColor` is called: lightness 0 under the D50 illuminant.
         */
        var color: LabColor = LabColor(0.0, 0.0, 0.0, Illuminant.D50_2)

        fun replaceImpressions(impressions: List<NamedColor>) {
            // Copies the list, so later changes to the caller's list don't reach the adapter
            // unnoticed.
            this.impressions = ArrayList(impressions)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImpressionHolder {
            return ImpressionHolder(ImpressionView(parent.context).apply {
                // Routes `onImpressionShown` from each view back to this gallery.
                listener = this@ImpressionGallery
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            })
        }

        override fun onBindViewHolder(holder: ImpressionHolder, position: Int) {
            val impression = impressions[position]
            holder.impressionView?.loadImpression(impression, color)
        }

        override fun getItemCount(): Int {
            return impressions.size
        }
    }

    /**
     * Holds one impression view.
     */
    private class ImpressionHolder(view: ImpressionView) :
            RecyclerView.ViewHolder(view) {
        var impressionView: ImpressionView? = view
    }

    /**
     * List of impressions as read from JSON.
     */
    class ImpressionItems {
        @Expose
        @SerializedName("items")
        val items: List<NamedColor> = emptyList()
    }
}
