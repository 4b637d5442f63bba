/*
 * Plays the Android system's part for MediaService2 in Robolectric tests. bind seeds two countries
 * and three stations, each with a scripted stream result. It then creates the service and swaps
 * its session token's binder for a proxy, so controller commands reach the session callbacks
 * directly. It also registers the service's binder, so binding to MediaService2 connects to this
 * instance. publish pushes the session's current metadata to one controller and drains the main
 * looper, so it needs the service returned by bind.
 */
package com.garlano.ituner.media.service2

import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.ISessionController
import android.media.session.MediaController
import android.media.session.MediaSession
import android.os.Process
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import androidx.media.MediaBrowserServiceCompat
import com.garlano.ituner.MyApplication
import com.garlano.ituner.preference.Preferences
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers.getField
import org.robolectric.util.ReflectionHelpers.setField
import java.io.IOException
import java.lang.reflect.Proxy

/** The system's part: binds MediaService2 (keep it referenced), hands controllers' commands to its
 *  session, publishes its metadata to a controller. Stations 1, 2 at home; 3 abroad fails. */
object MediaSystem {
    /**
     * ISessionController method names that the proxy sends to the session's callback stub instead
     * of the real binder; every other call is forwarded unchanged.
     */
    private val commands = setOf("play", "pause", "stop", "playFromMediaId", "playFromSearch", "rate")

    fun bind(): MediaService2 {
        val app = MyApplication.getInstance()
        val db = app.daoSession.database
        // Country 1 takes the default country code from Preferences, so its stations count as
        // home; country 2 gets code 'XX'. Each row gives four values in the table's column order.
        db.execSQL("INSERT INTO country VALUES (1, 'Home', ?, 0), (2, 'Abroad', 'XX', 0)", arrayOf(Preferences.getDefaultCountryCode(false)))
        // Index i becomes id i + 1, rank i and country i / 2 + 1. Integer division gives Rock FM
        // (0) and Jazz Radio (1) country 1, and Broken (2) country 2.
        listOf("Rock FM", "Jazz Radio", "Broken").forEachIndexed { i, name ->
            val url = "http://stream/$i"
            db.execSQL("INSERT INTO radio(id, name, image_url, stream_url, country_id, rank) VALUES (?, ?, '', ?, ?, ?)", arrayOf(i + 1, name, url, i / 2 + 1, i))
            // The first two URLs get media info with a 100000 ms duration and no preparation
            // delay, so the shadow player prepares them; Broken's URL throws IOException when
            // prepared.
            if (i < 2) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(100000, 0))
            else ShadowMediaPlayer.addException(DataSource.toDataSource(url), IOException("stream failed"))
        }
        val service = Robolectric.buildService(MediaService2::class.java).create().get()
        // The compat session is cast to the framework MediaSession so its internals can be reached
        // by reflection below.
        val session = service.session.mediaSession as MediaSession
        // mCbStub receives transport calls for the session; mBinder is the token's original
        // controller binder, kept for forwarding non-command calls.
        val callbacks = getField<Any>(session, "mCbStub")
        val binder = getField<Any>(session.sessionToken, "mBinder")
        // Every controller built from this token talks to this proxy afterwards.
        setField(session.sessionToken, "mBinder", Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISessionController::class.java)) { _, method, args ->
            val a = args.orEmpty()
            // args is null for calls without arguments, hence orEmpty. For a command, the stub
            // method named "on" plus the capitalised name (play → onPlay) is called with the
            // call's first argument, this process's pid and uid, then the remaining arguments.
            if (method.name !in commands) method.invoke(binder, *a)
            else callbacks.javaClass.methods.first { it.name == "on" + method.name.replaceFirstChar(Char::uppercaseChar) }
                .invoke(callbacks, a[0], Process.myPid(), Process.myUid(), *a.drop(1).toTypedArray())
        })
        // Binding to MediaService2's component now returns this instance's browser-service binder
        // rather than creating a new service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MediaService2::class.java),
            service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)))
        return service
    }

    fun publish(service: MediaService2, controller: MediaControllerCompat?) {
        // mMetadata of the compat session's mImpl is the last metadata the service set; when it is
        // null, null is delivered.
        val metadata = getField<MediaMetadataCompat?>(getField(service.session, "mImpl"), "mMetadata")
        shadowOf(controller!!.mediaController as MediaController).executeOnMetadataChanged(metadata?.mediaMetadata as MediaMetadata?)
        // Runs callbacks posted to the main looper before publish returns.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}
