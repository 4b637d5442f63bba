/*
 * Shows a fixed two-row list of top categories for world playables, each row titled with a
 * localized string from getResString. A tapped row's category is passed to the optional callback
 * given to the adapter. Each view holder stores the category it was last bound to. It reaches the
 * adapter's callback through a weak reference, and ignores clicks on rows that are unbound or not
 * yet bound.
 */
package com.tordato.countryradios.screens.world

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garlano.android.view.inflater
import com.tordato.countryradios.R
import com.tordato.countryradios.databinding.CrItemWorldPlayablesCategoryBinding
import java.lang.ref.WeakReference

class WorldPlayablesCategoriesAdapter(
    private val onCategoryClicked: ((WorldPlayablesTopCategory) -> Unit )?
) : RecyclerView.Adapter<WorldPlayablesCategoriesAdapter.ViewHolder>() {

    /**
     * The list order fixes row positions: 0 is by genre and 1 is by country. UNDEFINED is never
     * listed.
     */
    private val categories = listOf(
        WorldPlayablesTopCategory.TOP_BY_GENRE,
        WorldPlayablesTopCategory.TOP_BY_COUNTRY
    )

    override fun getItemCount(): Int {
        return categories.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            CrItemWorldPlayablesCategoryBinding.inflate(parent.inflater, parent, false),
            WeakReference(this)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(categories[position])
    }

    class ViewHolder(
        val binding: CrItemWorldPlayablesCategoryBinding,
        private val reference: WeakReference<WorldPlayablesCategoriesAdapter>
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Stays UNDEFINED until bind runs, and the click handler reads UNDEFINED as not yet bound.
         */
        private var category: WorldPlayablesTopCategory = WorldPlayablesTopCategory.UNDEFINED

        init {
            binding.root.setOnClickListener {
                // NO_POSITION means the holder is not currently tied to an adapter row, for
                // example while it is being removed.
                if (bindingAdapterPosition == RecyclerView.NO_POSITION || category == WorldPlayablesTopCategory.UNDEFINED)
                    return@setOnClickListener

                // If the adapter has been garbage-collected or no callback was given, the click
                // does nothing.
                reference.get()?.onCategoryClicked?.invoke(category)
            }
        }

        fun bind(category: WorldPlayablesTopCategory) {
            this.category = category
            binding.regionTitle.text = category.getResString(binding.root.context)
        }
    }
}

fun WorldPlayablesTopCategory.getResString(context: Context): String {
    return when (this) {
        WorldPlayablesTopCategory.TOP_BY_GENRE -> {
            context.getString(R.string.TRANS_MENU_ROW_STATIONS_GENRE)
        }
        WorldPlayablesTopCategory.TOP_BY_COUNTRY -> {
            context.getString(R.string.TRANS_MENU_ROW_STATIONS_COUNTRY)
        }
        // UNDEFINED maps to an empty title, since this adapter never binds it.
        WorldPlayablesTopCategory.UNDEFINED -> ""
    }
}
