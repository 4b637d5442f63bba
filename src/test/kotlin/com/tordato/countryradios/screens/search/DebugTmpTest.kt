package com.tordato.countryradios.screens.search

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.garlano.ituner.media.service2.connection.MyMediaBrowserConnection
import com.tordato.countryradios.R
import com.tordato.countryradios.screens.ScreensTestBase
import org.junit.Test

class DebugTmpTest : ScreensTestBase() {
    @Test
    fun debug() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        insertStations()
        launch()
        openFilterList()
        val f = screen
        val c = f.javaClass.getDeclaredField("mediaBrowserConnection").apply { isAccessible = true }.get(f) as MyMediaBrowserConnection
        println("DBG filter controller=${c.mediaController}")
        idle(); idle()
        println("DBG filter controller2=${c.mediaController}")
        val sa = org.robolectric.Shadows.shadowOf(app)
        println("DBG bound=${sa.boundServiceConnections} unbound=${sa.unboundServiceConnections}")
        val own = MyMediaBrowserConnection(app, com.garlano.ituner.media.service2.MediaService2::class.java)
        own.connect(); idle()
        println("DBG own=${own.mediaController}")
        view<RecyclerView>(R.id.rv_radios_list).also { waitUntil { it.childCount == 1 } }.click(0)
        println("DBG played=$played")
    }
}
