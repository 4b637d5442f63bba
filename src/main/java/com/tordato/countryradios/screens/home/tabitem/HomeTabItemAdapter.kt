/*
 * Keeps the radios, the grid flag and the playing media id as adapter state. setItems,
 * setGridModeEnabled and updateSelected each replace one of them and call notifyDataSetChanged, so
 * all visible rows rebind. Click handlers reach the listener only when tapped, so clearing it in
 * onDestroy silences rows already on screen.
 */
package com.tordato.countryradios.screens.home.tabitem

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.garlano.android.view.inflater
import com.garlano.ituner.media.service2.session.mapping.MediaServiceMediaId
import com.garlano.ituner.repositories.UserContentRepository
import com.garlano.mytuner.dataprovider.db.objects.Radio
import com.squareup.picasso.Picasso
import com.tordato.countryradios.databinding.CrItemRadioBinding
import com.tordato.countryradios.screens.common.adapters.GetAdapterAdInterval
import com.tordato.countryradios.screens.common.adapters.GetContentAdsSpanSize

/**
 * Radio rows (list mode) or cells (grid mode): image, name, favourite button; the playing radio's
 * row is activated. No ad rows are placed, so the ad span lookup and interval are not read.
 */
open class HomeTabItemAdapter(
    private val placeholder: Drawable?,
    private val totalSpan: Int,
    adsSpanLookup: GetContentAdsSpanSize,
    private val contentSpanLookup: GetContentAdsSpanSize,
    adapterAdInterval: GetAdapterAdInterval,
) : RecyclerView.Adapter<HomeTabItemAdapter.ViewHolder>() {

    /**
     * Receives taps on a row, long presses, and taps on its favourite button. The long press
     * carries no radio.
     */
    interface OnItemActionListener {
        fun onFavoriteClicked(radio: Radio)
        fun onItemClicked(radio: Radio)
        fun onItemLongClicked()
    }

    class ViewHolder(val binding: CrItemRadioBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Asked on every bind, so a changed favourite shows only after the row is rebound, for example
     * by updateAllViews.
     */
    private val userContentRepository = UserContentRepository()
    private var items: List<Radio> = emptyList()
    private var gridModeEnabled = false
    private var playingMediaId: MediaServiceMediaId? = null
    private var listener: OnItemActionListener? = null

    fun setItems(context: Context, items: List<Radio>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun setGridModeEnabled(enabled: Boolean) {
        gridModeEnabled = enabled
        notifyDataSetChanged()
    }

    fun updateAllViews() = notifyDataSetChanged()

    /** Marks the row of mediaId while it plays; no row otherwise. */
    fun updateSelected(isPlaying: Boolean, mediaId: MediaServiceMediaId?) {
        // takeIf keeps the id only while playing. (true, id) stores id and (false, id) stores
        // null, so a paused station's row is no longer activated.
        playingMediaId = mediaId.takeIf { isPlaying }
        notifyDataSetChanged()
    }

    fun refreshLayoutForNativeAds(context: Context) = notifyDataSetChanged()

    fun onDestroy() {
        listener = null
    }

    fun setOnItemActionListener(listener: OnItemActionListener) {
        this.listener = listener
    }

    /** A list row takes the whole width; a grid cell takes the content lookup's span. */
    fun getSpanSize(context: Context, position: Int): Int =
        if (gridModeEnabled) contentSpanLookup.getSpanSize(context, true) else totalSpan

    override fun getItemCount() = items.size

    /**
     * Every position uses the same view type, so viewType is not read.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(CrItemRadioBinding.inflate(parent.inflater, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val radio = items[position]
        with(holder.binding) {
            // One layout serves both modes; only the orientation of its root changes.
            root.orientation = if (gridModeEnabled) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            // A null playingMediaId makes the comparison null, and == true turns that into false.
            root.isActivated = playingMediaId?.equalsMediaId(radio.mediaID) == true
            tvName.text = radio.title
            ibFavorite.isSelected = userContentRepository.isFavorite(radio)
            // An empty URL loads nothing and leaves the placeholder.
            val image = Picasso.get().load(radio.imageURL.ifEmpty { null })
            if (placeholder != null) image.placeholder(placeholder)
            // into cancels any earlier request on this ImageView, so a recycled row does not end
            // up with the previous radio's image.
            image.into(ivImage)
            // Handlers are set on each bind so that they capture this row's radio. With no
            // listener, a click does nothing.
            root.setOnClickListener { listener?.onItemClicked(radio) }
            // Returning true consumes the long press, so no click follows it.
            root.setOnLongClickListener { listener?.onItemLongClicked(); true }
            ibFavorite.setOnClickListener { listener?.onFavoriteClicked(radio) }
        }
    }
}
