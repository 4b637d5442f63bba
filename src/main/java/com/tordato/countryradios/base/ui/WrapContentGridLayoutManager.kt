package com.tordato.countryradios.base.ui

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

/** A vertical grid whose cells take their span sizes from the adapter's lookup. */
class WrapContentGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount)
