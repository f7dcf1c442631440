/*
 * Shows the colour deck in a RecyclerView that switches between two adapters. CollectionsAdapter
 * lists every collection, and MatchAdapter lists search results. Typing in the toolbar SearchView
 * runs Card.search and enters search mode while the text is non-empty. Tapping a row pushes a
 * CollectionFragment or MatchDetailFragment onto the parent NavigationFragment. onItemSelected is
 * handed to each pushed fragment so a pick made deeper in the stack reaches the owner.
 * setSearchMode needs recyclerView, so it works only after onCreateView.
 */
package app.impression

import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.Translation
import app.color.contrast.ColorMatch
import app.color.query.Card
import app.color.query.Collection
import app.navigation.NavigationFragment
import app.navigation.UIConfiguration
import java.util.Collections

/**
 * Lists all collections and swaps the list to search matches while the search query is non-empty.
 */
class FanDeckFragment: Fragment(), SearchView.OnQueryTextListener {
    /**
     * Set in onCreateOptionsMenu and null before it. Every use goes through a safe call.
     */
    var searchView: SearchView? = null
    /**
     * The last text typed, kept so onCreateOptionsMenu can put it back after the menu is rebuilt.
     */
    var query: String? = null
    /**
     * True while matchAdapter is the one attached. Changed only by setSearchMode.
     */
    private var searchActive = false
    lateinit var recyclerView: RecyclerView
    /**
     * Passed unchanged to every pushed fragment. The fragment itself never calls it.
     */
    var onItemSelected: ((ColorMatch) -> Boolean)? = null
    val collectionsAdapter = CollectionsAdapter()
    private val matchAdapter = MatchAdapter()

    override fun onStart() {
        super.onStart()
        hideKeyboard()
    }


    fun hideKeyboard() {
        val context = context
        // Throws if the fragment is not attached. onStart always runs while attached.
        val inputManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // A null window token, before the menu exists, leaves the keyboard as it is.
        inputManager.hideSoftInputFromWindow(searchView?.windowToken, 0)
        // Collapses the search view only when it is empty, so a typed query stays visible.
        if (searchView?.query.isNullOrEmpty())
            searchView?.isIconified = true
        searchView?.clearFocus()
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // Called when the query text is changed by the user
        setSearchMode((newText ?: "").isNotEmpty(), false)
        query = newText
        // Every keystroke starts a search, even with empty text. Results always land in
        // matchAdapter, whichever adapter is showing.
        Card.search(
            Card.buildMatchQuery(newText ?: ""),
            500,
            null
            ).done { it ->
                matchAdapter.setMatches(it.map { card -> ColorMatch(observation = null, color = card) })
            }
        // Returning true marks the change as handled, so SearchView takes no default action.
        return true
    }

    /**
     * Submitting only hides the keyboard. Results already arrive from onQueryTextChange.
     */
    override fun onQueryTextSubmit(query: String?): Boolean {
        hideKeyboard()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and no search view exists.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view =  inflater.inflate(R.layout.fragment_collections, container, false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.fragment_collections_list)
        this.recyclerView = recyclerView
        // A vertical list that is not reversed.
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // With no item animator, notifyDataSetChanged redraws the rows without change animations.
        recyclerView.itemAnimator = null
        recyclerView.adapter = collectionsAdapter
        recyclerView.setBackgroundColor(UIConfiguration.instance.tintHsvColor)
        recyclerView.addOnScrollListener(FragmentScrollListener(this))
        // The first read of Collection.all loads the collections from the database if that has not
        // happened yet.
        collectionsAdapter.setCollections(Collection.all)
        // A new view starts on collectionsAdapter. Forcing reattaches matchAdapter when search was
        // active before the view was recreated.
        setSearchMode(searchActive, true)
        return view;

    }

    /**
     * The search view exists only after this runs, so its state is restored here rather than in
     * onCreateView.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {

        inflater?.inflate(R.menu.fragment_collections, menu)
        menu?.let {
            val searchItem = it.findItem(R.id.action_search)
            // The menu item must declare a SearchView as its action view, or the cast throws.
            val searchView = searchItem.actionView as SearchView
            // Plain text, marked as filter input, with keyboard suggestions off.
            searchView.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_FILTER or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            searchView.setOnQueryTextListener(this)
            // Lets the expanded search view take the full toolbar width.
            searchView.setMaxWidth(Integer.MAX_VALUE)
            val searchButton = searchView.findViewById<ImageView>(R.id.search_button)
            // The safe call skips the icon when the layout has no view with that id.
            searchButton?.setImageResource(R.drawable.ic_search)
            searchView.queryHint = Translation.translate("Deck_Collections_SearchPlaceholder")
            this.searchView = searchView

            // Restores an active search when the menu is recreated, without submitting it and with
            // the keyboard hidden.
            if(searchActive) {
                searchView.isIconified = false
                // Passing false puts the text back without calling onQueryTextSubmit.
                searchView.setQuery(query, false)
                hideKeyboard()
            }
        }
    }


    fun showCollection(collection: Collection?){
        // A holder clicked before it was bound has no collection, so the click is ignored.
        collection ?: return

        val fragment = CollectionFragment.newInstance(collection)
        // Passes the selection callback down so a pick deeper in the stack reaches the same
        // handler.
        fragment.onItemSelected = onItemSelected

        // Does nothing when this fragment is not hosted by a NavigationFragment.
        NavigationFragment.findParent(this)?.pushFragment(fragment, animate = true)
    }

    /**
     * Unlike showCollection, the callback goes to the detail fragment's onAccept.
     */
    fun showMatch(chip: ColorMatch) {
        val fragment = MatchDetailFragment.newInstance(chip)
        fragment.onAccept = onItemSelected
        NavigationFragment.findParent(this)?.pushFragment(fragment, animate = true)
    }

    /**
     * For example, active true while searchActive is false swaps in matchAdapter. The same value
     * again returns early unless force is set.
     */
    fun setSearchMode(active: Boolean, force: Boolean) {
        // Precondition: recyclerView must be set by onCreateView, otherwise the swap below throws.
        if(!force && active == searchActive) return;

        this.searchActive = active

        if(active) {
            recyclerView.adapter = matchAdapter
        } else {
            recyclerView.adapter = collectionsAdapter
        }
    }

    /**
     * An inner class, so its click handler can call the fragment's showMatch.
     */
    private inner class MatchAdapter : RecyclerView.Adapter<MatchViewHolder>() {
        /**
         * Empty until the first search result arrives.
         */
        private var matches: List<ColorMatch> = Collections.emptyList()

        fun setMatches(matches: List<ColorMatch>) {
            // Copies the list so later changes by the caller cannot alter rows without a notify.
            this.matches = ArrayList(matches)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return matches.size
        }



        /**
         * Match rows reuse CollectionCardView, sized in code instead of from a layout.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchViewHolder {
            val context = parent.context
            val collectionView = CollectionCardView(context)
            // Sizes are given in dp and converted to pixels. At density 2.0, this gives a 20 px
            // margin and a 250 px card.
            val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics).toInt()
            val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125f, resources.displayMetrics).toInt()
            collectionView.layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height
            ).apply {
                setMargins(margin, margin, margin, margin)
            }
            // No XML layout is involved, so the card view is the holder's root.
            return MatchViewHolder(collectionView)
        }

        override fun onBindViewHolder(holder: MatchViewHolder, position: Int) {
            val chip = matches[position]
            holder.matchView.setMatch(chip)
            // The listener is rebound on every bind so a recycled card opens its current match,
            // not an earlier one.
            holder.matchView.setOnClickListener { showMatch(chip) }
        }



    }

    /**
     * Holds only the card view that onBindViewHolder fills.
     */
    private class MatchViewHolder(val matchView: CollectionCardView) : RecyclerView.ViewHolder(matchView) {

    }

    /**
     * An inner class, so its inflation can reach the fragment's activity.
     */
    inner class CollectionsAdapter : RecyclerView.Adapter<CollectionViewHolder>() {
        var collections: ArrayList<Collection>? = null

        /**
         * Copied, so the caller's list can change without the adapter being told.
         */
        fun setCollections(collections: List<Collection>) {
            this.collections = ArrayList(collections)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            // Reports 0 rows until setCollections has been called.
            return collections?.size ?: 0
        }



        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CollectionViewHolder {
            // Throws if the fragment is detached from its activity.
            val inflater = activity!!.layoutInflater
            val view = inflater.inflate(R.layout.fragment_collections_collection, parent, false)
            return CollectionViewHolder(view)
        }

        /**
         * The !! cannot fail here, because getItemCount reports no rows before setCollections.
         */
        override fun onBindViewHolder(holder: CollectionViewHolder, position: Int) {
            val collection = collections!![position]
            // Stored so onClick knows which collection this row shows.
            holder.collection = collection
            holder.nameView.text = collection.name
            val brand = collection.brand
            holder.brandView.text = brand
            // GONE removes the brand line entirely when there is no brand, rather than leaving a
            // blank gap.
            holder.brandView.visibility = if(brand.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Registers itself as the row's click listener once at creation. The collection it opens is
     * whatever the last bind stored.
     */
    inner class CollectionViewHolder (view : View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        var collection : Collection? = null
        val nameView: TextView
        val brandView: TextView

        init {
            nameView = view.findViewById(R.id.fragment_collections_collection_name)
            brandView = view.findViewById(R.id.fragment_collections_collection_brand)
            view.setOnClickListener(this)
        }

        /**
         * Delegates to showCollection, which ignores a row that has not been bound yet.
         */
        override fun onClick(v: View) {
            showCollection(this.collection)
        }
    }
}
