/*
 * Shows one ColorMatch: an inset color view, an impression gallery tinted with the match's Lab
 * color, and a pager indicator attached to that gallery. Set match (newInstance does this) and
 * onAccept before onCreateView, since both are read only while the view is built. Picking an
 * impression opens an ImpressionFragment through the activity, but only if it implements
 * FragmentChangeListener.
 */
package app.impression

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import app.color.contrast.ColorMatch
import app.navigation.FragmentChangeListener
import app.navigation.NavigationFragment
import com.bratavan.deck.ImpressionGallery
import com.bratavan.deck.InsetColorView
import com.bratavan.deck.R
import cz.intik.overflowindicator.OverflowPagerIndicator

/**
 * Fragment that shows the details of a color match with its impression gallery
 */
class MatchDetailFragment : Fragment(), ImpressionGallery.Listener, NavigationFragment.TitleProvider {

    override var title : CharSequence? = null

    /**
     * Internal so AcceptClickListener can read it. It is null only when the fragment is built
     * without newInstance.
     */
    internal var match : ColorMatch? = null

    var impressionGallery : ImpressionGallery? = null

    private var colorView : InsetColorView? = null

    private var pagerIndicator : OverflowPagerIndicator? = null

    private lateinit var acceptButton: Button

    /**
     * Its Boolean result is ignored by AcceptClickListener.
     */
    var onAccept : ((ColorMatch) -> Boolean)? = null

    companion object    {

        /**
         * Creates a new instance of this fragment for the given color match
         */
        fun newInstance(match : ColorMatch) : MatchDetailFragment = MatchDetailFragment().apply { this.match = match }

    }

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View? =
            inflater.inflate(R.layout.fragment_match_detail, container, false).apply   {

                impressionGallery = findViewById(R.id.fragment_match_detail_impressions)
                colorView = findViewById(R.id.fragment_match_detail_color)
                pagerIndicator = findViewById(R.id.fragment_match_detail_pager)
                acceptButton = findViewById(R.id.fragment_match_detail_accept)

                impressionGallery?.listener = this@MatchDetailFragment

                // The indicator attaches to the gallery as a RecyclerView, and onIndexChanged also
                // moves it.
                impressionGallery?.let { pagerIndicator?.attachToRecyclerView(it) }

                match?.lab?.let { impressionGallery?.setColor(it) }

                // Visibility is fixed at view creation; setting onAccept later doesn't show the
                // button until the view is built again.
                acceptButton.visibility = if (onAccept == null) View.GONE else View.VISIBLE
                acceptButton.setOnClickListener(AcceptClickListener(this@MatchDetailFragment))
                colorView?.match = match
            }

    /**
     * Gallery callback that keeps the indicator on the current page.
     */
    override fun onIndexChanged(page : Int) {
        pagerIndicator?.onPageSelected(page)
    }

    override fun onImpressionSelected(impressionView : ImpressionView) {
        val fragment = ImpressionFragment()

        fragment.color = match?.lab
        // The new fragment opens at the same page the gallery is showing.
        fragment.activeIndex = impressionGallery?.activeIndex
        fragment.sourceView = impressionView.imageView
        fragment.listener = GalleryListenerAdapter(this)

        (activity as? FragmentChangeListener)?.onFragmentChanged(fragment)
    }

}
