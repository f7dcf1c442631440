/*
 * Lists every entry of Collection.all as a row with a check box, a name and an optional brand.
 * Tapping a row toggles it in the shared selected set, animates the row's alpha and then calls
 * onChanged. A selected row is drawn at full alpha and an unselected one at half. The selection
 * can't become empty: a click on the only selected collection adds it again instead of removing
 * it.
 */
package app.impression

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.color.query.Collection
import app.navigation.NavigationFragment
import app.navigation.UIConfiguration
import com.bratavan.deck.R

class CollectionsFragment : Fragment(), NavigationFragment.TitleProvider {

    /**
     * Read by the navigation host through TitleProvider; this fragment never sets it.
     */
    override var title : CharSequence? = null

    /**
     * Called after every click that changes the selection, once the selection has been updated.
     */
    var onChanged : Runnable? = null

    private lateinit var recyclerView : RecyclerView

    private val adapter = CollectionAdapter()

    /**
     * Public and mutable, so a host can preset it before rows bind. Each bind and click reads it,
     * and rows compare entries by Collection equality.
     */
    var selected : HashSet<Collection> = HashSet()

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View? =
            inflater.inflate(R.layout.fragment_collections, container, false).apply {
                recyclerView = findViewById(R.id.fragment_collections_list)
                recyclerView.layoutManager = LinearLayoutManager(this@CollectionsFragment.context, LinearLayoutManager.VERTICAL, false)
                recyclerView.adapter = adapter
                recyclerView.setBackgroundColor(UIConfiguration.instance.tintHsvColor)

                // The list is copied into the adapter, so later changes to Collection.all are not
                // shown until this runs again.
                adapter.setItems(Collection.all)
            }

    private inner class CollectionAdapter : RecyclerView.Adapter<CollectionHolder>() {

        /**
         * Null until setItems runs; getItemCount reports 0 until then.
         */
        private var items : ArrayList<Collection>? = null

        override fun getItemCount() = items?.size ?: 0

        override fun onCreateViewHolder(viewGroup : ViewGroup, viewType : Int) : CollectionHolder
                = activity!!.layoutInflater
                .inflate(R.layout.fragment_select_collections_collection, viewGroup, false)
                .run { CollectionHolder(this) }

        override fun onBindViewHolder(holder : CollectionHolder, position : Int) {
            // Binding only happens for positions below getItemCount, which is 0 while items is
            // null, so the non-null assertion holds.
            items!![position].run {
                holder.collection = this
                holder.nameView.text = name
                val brandText : CharSequence = brand
                holder.brandView.text = brandText
                // An empty brand hides its view so the name row has no blank line.
                holder.brandView.visibility = if (brandText.isEmpty()) View.GONE else View.VISIBLE
                holder.updateSelection(false)
            }
        }

        /**
         * Insert items into this component
         */
        fun setItems(newItems : List<Collection>)   {
            // The copy keeps the adapter's list apart from the caller's list.
            items = ArrayList(newItems)
            notifyDataSetChanged()
        }

    }

    inner class CollectionHolder(private val view : View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        /**
         * Set on each bind. While it is null, clicks are ignored and the row shows as unselected.
         */
        var collection : Collection? = null

        val nameView : TextView = view.findViewById(R.id.fragment_selection_collections_collection_name)

        val brandView : TextView = view.findViewById(R.id.fragment_selection_collections_collection_brand)

        val checkBox : CheckBox = view.findViewById(R.id.fragment_selection_collections_collection_checkbox)

        init {
            view.setOnClickListener(this)
        }

        /**
         * Shows the selection state of the collection in the check box and the alpha of the row
         */
        fun updateSelection(animate : Boolean)  {
            // A holder with no collection counts as unselected.
            val isSelected = collection?.let { selected.contains(it) } ?: false
            checkBox.isChecked = isSelected
            val targetAlpha = if(isSelected) 1.0f else 0.5f
            // Animation is used only for clicks; binding sets alpha at once, because recycled
            // views would otherwise fade in from their old state.
            if(animate) ObjectAnimator.ofFloat(view, View.ALPHA, targetAlpha).apply { duration = 200L }.start()
            else view.alpha = targetAlpha
        }

        override fun onClick(v : View?) {
            // For example, with {A} selected, clicking A keeps {A}; with {A, B} selected, clicking
            // A leaves {B}.
            collection?.let { item ->
                if ((selected.contains(item)) && selected.size > 1) {
                    selected.remove(item)
                } else {
                    selected.add(item)
                }
                updateSelection(true)
                onChanged?.run()
            }
        }

    }
}
