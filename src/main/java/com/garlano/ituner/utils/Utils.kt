package com.garlano.ituner.utils

import android.app.Activity
import android.app.AlertDialog
import android.media.audiofx.Equalizer
import android.widget.Toast
import com.tordato.countryradios.R

object Utils {

    /** On the output mix, it stays enabled for the app's lifetime. */
    private val equalizer by lazy { Equalizer(0, 0).apply { enabled = true } }

    @JvmStatic
    fun showToast(activity: Activity, text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    /** The equaliser's presets; a tap applies one. */
    @JvmStatic
    fun showEqualizerDialog(activity: Activity) {
        val presets = Array(equalizer.numberOfPresets.toInt()) { equalizer.getPresetName(it.toShort()) }
        AlertDialog.Builder(activity)
            .setTitle(R.string.media_equalizer)
            .setItems(presets) { _, which -> equalizer.usePreset(which.toShort()) }
            .show()
    }
}
