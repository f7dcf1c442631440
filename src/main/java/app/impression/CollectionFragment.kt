/*
 * Shows the cards of one Collection as a grid of colour swatches, and swaps to a list of search
 * matches while the toolbar search field holds text. newInstance stores the collection.
 * onCreateView builds the RecyclerView, starts loading the collection's colours when the grid is
 * empty, and reapplies the current mode. Each text change flips the mode through setSearchMode and
 * runs Card.search limited to this collection, with results going to ResultsCallback. Tapping a
 * swatch or a match pushes a MatchDetailFragment onto the parent navigation stack, with
 * onItemSelected as its accept handler. searchActive and query outlive view and menu recreation,
 * so the search state is rebuilt each time.
 */
package app.impression

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.auth.Translation
import app.color.contrast.ColorMatch
import app.color.query.Card
import app.color.query.Collection
import app.navigation.NavigationFragment
import app.navigation.UIConfiguration
import java.util.Collections

class CollectionFragment: Fragment(), NavigationFragment.TitleProvider, SearchView.OnQueryTextListener {

    lateinit var recyclerView: RecyclerView;
    /**
     * Fixed at 6 spans here; the cell height comes from CardAdapter through computeColumns.
     */
    lateinit var gridLayout: GridLayoutManager;
    private lateinit var linearLayout: LinearLayoutManager;

    /**
     * True while the search field holds text. It picks the list layout and MatchAdapter over the
     * grid, and tells onCreateOptionsMenu to reopen the search field.
     */
    private var searchActive = false;
    private var searchView: SearchView? = null;
    /**
     * Last text seen by onQueryTextChange, put back into a rebuilt SearchView.
     */
    private var query: String? = null;

    val gridAdapter = CardAdapter();
    val searchAdapter = MatchAdapter();

    /**
     * Handed to every MatchDetailFragment this screen opens as its onAccept, so the caller decides
     * what accepting a match does.
     */
    var onItemSelected: ((ColorMatch) -> Boolean)? = null;

    /**
     * Set only through newInstance; onQueryTextChange dereferences it with !!, so a query on a
     * fragment built any other way throws.
     */
    private var collection: Collection? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);
        // A fragment must opt in like this for onCreateOptionsMenu to be called.
        setHasOptionsMenu(true);
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.fragment_collection, menu);
        if (menu == null) return;

        val item = menu.findItem(R.id.action_search);
        val view = item.actionView as SearchView;
        view.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_FILTER or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        view.setOnQueryTextListener(this);
        // Lets the expanded field use the full toolbar width instead of the default cap.
        view.maxWidth = Int.MAX_VALUE;

        val iconView = view.findViewById<ImageView>(R.id.search_button)
        iconView?.setImageResource(R.drawable.ic_search);

        view.queryHint = Translation.translate("Deck_Collections_SearchPlaceholder");

        searchView = view;

        // When the menu is rebuilt during an active search, the field reopens with the old query
        // without submitting it. Focus and the keyboard are then dropped so the keyboard does not
        // pop up by itself.
        if (searchActive) {
            view.isIconified = false;
            view.setQuery(query, false);
            dismissSearch();
        }
    }

    override fun onPause() {
        super.onPause();
        dismissSearch();
    }


    /**
     * Hides the soft keyboard and drops focus. The field collapses to its icon only when empty, so
     * an active search stays visible. Called on pause, on submit, and after the menu restores a
     * search.
     */
    fun dismissSearch() {
        val imm = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager;
        imm.hideSoftInputFromWindow(searchView?.windowToken, 0);
        if (searchView?.query == null || searchView?.query!!.isEmpty()) {
            searchView?.isIconified = true;
        }
        searchView?.clearFocus();
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_collection, container, false);
        view.setBackgroundColor(UIConfiguration.instance.tintHsvColor);

        gridLayout = GridLayoutManager(context, 6);
        linearLayout = LinearLayoutManager(context, RecyclerView.VERTICAL, false);

        recyclerView = view.findViewById(R.id.fragment_collection_list);
        recyclerView.layoutManager = gridLayout;
        // With no animator, adapter swaps and notifyDataSetChanged redraw without item animations.
        recyclerView.itemAnimator = null;
        recyclerView.adapter = gridAdapter;

        recyclerView.addOnScrollListener(DeckScrollListener(this));
        view.addOnLayoutChangeListener(LayoutChangeListener(this));

        // An empty or unloaded grid (null cards counts as 0) is hidden and the collection's
        // colours are requested, with ColorsCallback handling the result. A null collection skips
        // the request.
        if (gridAdapter.cards?.size ?: 0 == 0) {
            recyclerView.alpha = 0f;
            collection?.loadColors()?.then(ColorsCallback(this));
        }

        // Update layout if necessary
        setSearchMode(searchActive, true);

        return view;
    }

    override fun onQueryTextChange(newText: String?): Boolean {
        // Any non-empty text switches to the match list and empty text returns to the grid; the
        // search below still runs for empty text.
        setSearchMode((newText?.length ?: 0) > 0, false);

        query = newText;
        val colorQuery = Card.buildMatchQuery(newText ?: "");
        // At most 500 results, restricted to this collection's id.
        Card.search(colorQuery, 500, listOf(collection!!.id)).then(ResultsCallback(this));
        return true;
    }

    override fun onQueryTextSubmit(s: String?): Boolean {
        // Submitting only hides the keyboard, since results already follow each keystroke.
        dismissSearch();
        return true;
    }

    /**
     * Null until a collection is set.
     */
    override val title: CharSequence?
        get() = collection?.name;

    /**
     * Counts how many 60dp columns fit the root view's width, never fewer than 6, and returns 6
     * before the view exists. Example: 1440px at 2x density, where 60dp is 120px, gives 1440/120 =
     * 12.
     */
    fun computeColumns(): Int {
        val rootView = view;
        return if (rootView != null) {
            Math.max(6, rootView.measuredWidth / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60f, resources.displayMetrics).toInt());
        } else {
            6;
        }
    }

    private fun openCard(card: Card?) {
        // A swatch opens the detail screen with a ColorMatch built from null and the card.
        val controller = MatchDetailFragment.newInstance(ColorMatch(null, card));
        controller.onAccept = onItemSelected;
        // If no NavigationFragment parent is found, nothing opens.
        NavigationFragment.findParent(this)?.pushFragment(controller, true);
    }

    private fun openMatch(match: ColorMatch) {
        val controller = MatchDetailFragment.newInstance(match);
        controller.onAccept = onItemSelected;
        NavigationFragment.findParent(this)?.pushFragment(controller, true);
    }

    /**
     * Swaps the layout manager and adapter together, so the grid and the list never mix. force
     * reapplies an unchanged mode, which onCreateView needs because its RecyclerView is new.
     */
    private fun setSearchMode(active: Boolean, force: Boolean) {
        if (!force && active == searchActive) return;
        searchActive = active;

        if (active) {
            recyclerView.layoutManager = linearLayout;
            recyclerView.adapter = searchAdapter;
        } else {
            recyclerView.layoutManager = gridLayout;
            recyclerView.adapter = gridAdapter;
        }
    }


    inner class MatchAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var matches: List<ColorMatch> = Collections.emptyList();

        fun setMatches(matches: List<ColorMatch>) {
            // Copied so later changes to the caller's list don't reach the adapter.
            this.matches = ArrayList(matches);
            notifyDataSetChanged();
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Each row is full width and 125dp tall, with a 10dp margin on all sides.
            val margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics).toInt();
            val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 125f, resources.displayMetrics).toInt();

            val view = CollectionCardView(parent.context);

            val params = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            params.setMargins(margin, margin, margin, margin);
            view.layoutParams = params;

            return MatchHolder(view);
        }

        override fun getItemCount(): Int {
            return matches.size;
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val match = matches[position];
            val viewHolder = holder as MatchHolder;
            viewHolder.view.setMatch(match);
            // Set on every bind because recycled rows must open the match they now show.
            viewHolder.view.setOnClickListener {
                openMatch(match);
            };
        }
    }

    inner class CardAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Null until colours load; getItemCount treats null as empty.
         */
        var cards: ArrayList<Card>? = null;

        fun setCards(cards: List<Card>) {
            this.cards = ArrayList(cards);
            notifyDataSetChanged();
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // 1dp of padding around the coloured child leaves a thin gap between swatches.
            val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics).toInt();

            val view = FrameLayout(parent.context);
            view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    parent.measuredWidth / computeColumns());
            view.setPadding(padding, padding, padding, padding);

            val childView = View(parent.context);
            view.addView(childView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                             ViewGroup.LayoutParams.MATCH_PARENT));

            return CardHolder(view, childView);
        }

        override fun getItemCount(): Int {
            return cards?.size ?: 0;
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolder = holder as CardHolder;
            val card = cards!![position];
            viewHolder.card = card;

            // White when the card has no Lab colour.
            val color = card?.lab?.toColor()?.toArgb() ?: Color.WHITE;
            viewHolder.colorView.setBackgroundColor(color);
        }
    }


    private class MatchHolder(val view: CollectionCardView) : RecyclerView.ViewHolder(view);


    /**
     * The listener is set once, and a click reads whichever card the last bind stored in card.
     */
    private inner class CardHolder(val view: View, val colorView: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        var card: Card? = null;

        init {
            view.setOnClickListener(this);
        }

        override fun onClick(v: View?) {
            openCard(card);
        }
    }

    companion object {
        fun newInstance(collection: Collection): CollectionFragment {
            val controller = CollectionFragment();
            controller.collection = collection;
            return controller;
        }
    }
}
