/*
 * Inflates the mini player layout into this LinearLayout and hands its views to callers as
 * properties. Only the animation methods touch the progress bar and the error label. Loading shows
 * the bar, and playing or stopping hides it. The error label is toggled on its own, so the bar and
 * the label can be visible together.
 */
package com.tordato.countryradios.common.miniplayer

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.tordato.countryradios.R

/**
 * The mini player's bar: station icon, title and subtitle, and the play, favourite, pro and more
 * buttons. Loading shows a progress bar, an error shows an error label.
 */
class MiniPlayerABtestView(context: Context) : LinearLayout(context) {

    /**
     * Declared first so it runs before the lookups below, since Kotlin runs initializers in order.
     * A lookup that finds nothing throws, because the property types are not nullable.
     */
    init {
        inflate(context, R.layout.cr_mini_player, this)
    }

    val root: View get() = this
    val hasPlayableGroup: View = findViewById(R.id.has_playable_group)
    val playableIcon: ImageView = findViewById(R.id.playable_icon)
    val tvTitle: TextView = findViewById(R.id.tv_title)
    val tvSubtitle: TextView = findViewById(R.id.tv_subtitle)
    val ibIconPlay: ImageButton = findViewById(R.id.ib_icon_play)
    val ibIconFav: ImageButton = findViewById(R.id.ib_icon_fav)
    val ibIconPro: ImageButton = findViewById(R.id.ib_icon_pro)
    val ibIconMore: ImageButton = findViewById(R.id.ib_icon_more)
    private val pbLoading: ProgressBar = findViewById(R.id.pb_loading)
    private val tvError: TextView = findViewById(R.id.tv_error)

    fun startLoadingNewItemAnimation() {
        pbLoading.visibility = View.VISIBLE
    }

    fun startPlayingSoundAnimation() {
        pbLoading.visibility = View.GONE
    }

    fun stopAllPlayAnimations() {
        pbLoading.visibility = View.GONE
    }

    fun showErrorAnimation() {
        tvError.visibility = View.VISIBLE
    }

    fun hideErrorAnimation() {
        tvError.visibility = View.GONE
    }

    /**
     * Each icon setter picks one of two drawables from its flag and replaces the button's image.
     */
    fun changePlayPauseIcon(isPlaying: Boolean) {
        ibIconPlay.setImageResource(if (isPlaying) R.drawable.media_pause else R.drawable.media_play)
    }

    fun changeIsFavoriteIcon(isFavorite: Boolean) {
        ibIconFav.setImageResource(if (isFavorite) R.drawable.media_fav_on else R.drawable.media_fav_off)
    }

    /**
     * When true, the pro button shows the equalizer. When false, it shows the pro icon.
     */
    fun changeAdsIcon(showEqualiser: Boolean) {
        ibIconPro.setImageResource(if (showEqualiser) R.drawable.media_equalizer else R.drawable.media_pro)
    }
}
