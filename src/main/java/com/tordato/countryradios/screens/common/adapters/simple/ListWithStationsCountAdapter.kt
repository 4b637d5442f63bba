/*
 * Shows a list of named items with their station counts and reports taps to an optional listener.
 * Replacing items reports the whole old range as removed and the whole new one as inserted. Each
 * view holder reaches back to the adapter through a weak reference to read the current list and
 * listener when clicked.
 */
package com.tordato.countryradios.screens.common.adapters.simple

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garlano.android.view.inflater
import com.garlano.android.weak
import com.garlano.fullstory.FSWrapper
import com.tordato.countryradios.R
import com.tordato.countryradios.databinding.CrItemWithStationCountBinding
import java.lang.ref.WeakReference

class ListWithStationsCountAdapter(var itemClickListener: ItemClickedListener?) : RecyclerView.Adapter<ListWithStationsCountAdapter.ViewHolder>() {

    /**
     * For example, going from 4 items to 6 reports positions 0–3 removed and then 0–5 inserted.
     * The old size is read before the field is replaced.
     */
    var items: List<SimpleItemWithCount> = emptyList()
        set(value) {
            notifyItemRangeRemoved(0, field.size)
            field = value
            notifyItemRangeInserted(0, value.size)
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(CrItemWithStationCountBinding.inflate(parent.inflater, parent, false),
            this.weak)
    }

    override fun getItemCount(): Int {
       return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
       holder.bind(items[position])
    }

    interface ItemClickedListener {
        fun onItemClicked(item: SimpleItemWithCount, position: Int)
    }

    class ViewHolder(val binding: CrItemWithStationCountBinding, val owner: WeakReference<ListWithStationsCountAdapter>)
        : RecyclerView.ViewHolder(binding.root) {

        init {
            itemView.setOnClickListener {
                // Clicks that arrive while the holder has no adapter position, or after the
                // adapter is gone, are ignored.
                if (bindingAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val adapter = owner.get() ?: return@setOnClickListener
                val pos = bindingAdapterPosition
                val listener = adapter.itemClickListener
                listener?.onItemClicked(adapter.items[pos], pos)
            }

            FSWrapper.unmask(itemView)
        }

        fun bind(item: SimpleItemWithCount) {
            binding.itemTitle.text = item.name
            binding.itemStationsCount.text = itemView.context.getString(
                R.string.TRANS_COUNT_LABEL_STATIONS, item.stationsCount.toString())
        }
    }
}
