/*
 * Upcasts a MutableLiveData to LiveData and returns the same object.
 */
package com.garlano.android.lifecycle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

val <T> MutableLiveData<T>.readOnly: LiveData<T> get() = this
