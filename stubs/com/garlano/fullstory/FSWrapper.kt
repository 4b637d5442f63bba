// Stand-in for the FullStory session-recording wrapper (the SDK is not served): it keeps the
// unmasked views and the pages in memory and logs them.
package com.garlano.fullstory

import android.view.View
import com.garlano.fullstory.page.FSWrapperPage
import timber.log.Timber
import java.util.Collections
import java.util.WeakHashMap

object FSWrapper {

    val unmaskedViews: MutableSet<View> = Collections.newSetFromMap(WeakHashMap())

    fun unmask(view: View) {
        unmaskedViews += view
    }

    /** The block fills the page's properties. */
    fun page(name: String, properties: (MutableMap<String, Any>) -> Unit): FSWrapperPage {
        Timber.d("FullStory page %s", name)
        return FSWrapperPage(name, mutableMapOf<String, Any>().also(properties))
    }
}
