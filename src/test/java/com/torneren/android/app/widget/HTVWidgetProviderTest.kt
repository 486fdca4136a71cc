/*
 * Robolectric tests of the widget provider against a local HTTP server on the feed URL's port,
 * which serves whatever feed holds at request time. The network starts out reported as
 * disconnected. Tests connect it and then sleep, so the background works, which recheck about once
 * a second, get a chance to download and redraw.
 */
package com.torneren.android.app.widget

import android.appwidget.AppWidgetManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.work.WorkerParameters
import com.sun.net.httpserver.HttpServer
import com.torneren.android.app.R
import com.torneren.android.app.utils.SharedPrefsUtils
import java.net.InetSocketAddress
import java.net.URL
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HTVWidgetProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)
    /**
     * Disconnected at construction, so network-gated works wait until a test switches it on.
     */
    private val network = shadowOf(context.getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo).apply { setConnectionStatus(false) }
    private var feed = """{"temperature":72}"""
    private val server = HttpServer.create(InetSocketAddress(URL(context.getString(R.string.widget_data_url)).port), 0).apply {
        // A length of 0 makes HttpServer send a chunked body, so any feed size works; feed is read
        // on each request.
        createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { b -> b.write(feed.toByteArray()) } }
        start()
    }

    @After
    fun tearDown() {
        // Works live in a static map and thread that outlast a test, so they are cancelled here.
        // Stopping the server frees the port for the next test's server.
        HTVWidgetProvider.cancelJobs(context)
        server.stop(0)
    }

    // Works redraw off the main thread, so each update gets a fresh view.
    private fun place() = shadowOf(manager).run { setAlwaysRecreateViewsDuringUpdate(true); createWidget(HTVWidgetProvider::class.java, R.layout.widget) }

    /**
     * Defaults to the temperature text; the !! fails the test when viewId is absent from the shown
     * view.
     */
    private fun view(id: Int, viewId: Int = R.id.widget_temperature) = shadowOf(manager).getViewFor(id).findViewById<TextView>(viewId)!!

    @Test
    fun placingAWidgetShowsTheFeedAndABadFeedLeavesIt() {
        val id = place()
        Thread.sleep(1000)
        network.setConnectionStatus(true)
        // 2.5 s leaves room for the once-a-second network check plus the download, cache write and
        // redraw.
        Thread.sleep(2500)
        assertEquals("72°", view(id).text)
        feed = "not json"
        // The feed is now invalid. A fresh onUpdate and a direct redraw must still show 72°,
        // because the worker only caches JSON that parses.
        HTVWidgetProvider().onUpdate(context, manager, intArrayOf(id))
        Thread.sleep(1000)
        HTVWidgetProvider.updateWidgets(context)
        assertEquals("72°", view(id).text)
    }

    @Test
    fun theWidgetDrawsTheCacheAtItsSize() {
        // Unparsable cached JSON must draw as having no feed at all.
        SharedPrefsUtils.setWidgetData("not json")
        val id = place()
        Thread.sleep(1000)
        assertEquals("No data yet", view(id).text)
        // Expects a newly placed widget's default size to be under WidgetView's 180 width
        // threshold.
        assertEquals(View.GONE, view(id, R.id.widget_location).visibility)
        SharedPrefsUtils.setWidgetData(feed)
        // Runs the UI worker on this thread, so the redraw finishes before the next assertion
        // without sleeping.
        UpdateWidgetUIWorker(context, WorkerParameters()).doWork()
        assertEquals("72°", view(id).text)
        // 180 by 110 is the smallest size at which WidgetView shows both location and conditions.
        // The redraw for this change is expected before the call returns.
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110)
        })
        assertEquals(View.VISIBLE, view(id, R.id.widget_location).visibility)
        assertEquals(View.VISIBLE, view(id, R.id.widget_conditions).visibility)
    }

    @Test
    fun enablingLogsAndRemovingTheLastWidgetCancelsTheWorks() {
        HTVWidgetProvider().onEnabled(context)
        assertEquals("onEnabled", ShadowLog.getLogsForTag("HTVWidgetProvider").last().msg)
        // onEnabled alone must not count as an active widget; only placing one does.
        assertFalse(HTVWidgetProvider.hasActiveWidgets())
        place()
        assertTrue(HTVWidgetProvider.hasActiveWidgets())
        HTVWidgetProvider().onDisabled(context)
        network.setConnectionStatus(true)
        Thread.sleep(2500)
        // The network stayed off until after onDisabled. An empty cache after connecting and
        // waiting therefore shows that no feed download was still scheduled.
        assertNull(SharedPrefsUtils.getWidgetData())
    }
}
