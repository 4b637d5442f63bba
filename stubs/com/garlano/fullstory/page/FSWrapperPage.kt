// Stand-in for the FullStory session-recording page (the SDK is not served): records whether the
// page is showing and logs it.
package com.garlano.fullstory.page

import timber.log.Timber

class FSWrapperPage(val name: String, val properties: Map<String, Any>) {

    var isStarted = false
        private set

    fun started() {
        isStarted = true
        Timber.d("FullStory page %s started %s", name, properties)
    }

    fun ended() {
        isStarted = false
        Timber.d("FullStory page %s ended", name)
    }
}
