/*
 * Small Android helpers that wrap a value in a weak reference, get a layout inflater from a
 * context, and show a short toast from a fragment.
 */
package com.garlano.android

import android.content.Context
import android.view.LayoutInflater
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.lang.ref.WeakReference

/**
 * Each read builds a new reference.
 */
val <T> T.weak: WeakReference<T> get() = WeakReference(this)

fun Context.getInflater(): LayoutInflater = LayoutInflater.from(this)

/** Does nothing once the fragment has left its activity. */
fun Fragment.showToastOnMainThread(message: String) {
    activity?.runOnUiThread { Toast.makeText(activity, message, Toast.LENGTH_SHORT).show() }
}
