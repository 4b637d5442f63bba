package com.garlano.android.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Holds a view binding for the fragment's current view: set it in onCreateView; it is cleared when
 * that view is destroyed, and reading it without a view throws.
 */
fun <T : Any> Fragment.viewBinding(): ReadWriteProperty<Fragment, T> = object : ReadWriteProperty<Fragment, T> {
    private var value: T? = null

    override fun getValue(thisRef: Fragment, property: KProperty<*>): T =
        checkNotNull(value) { "${property.name} read without a view" }

    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
        this.value = value
        thisRef.observeOnDestroyView { this.value = null }
    }
}

/** Runs the block once, when the fragment's current view is destroyed. */
fun Fragment.observeOnDestroyView(block: () -> Unit) {
    viewLifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) block()
    })
}
