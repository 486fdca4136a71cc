/*
 * Two background works that redraw the widgets. The data worker first downloads the feed from the
 * widget_data_url string resource and caches the raw text. The UI worker only redraws from
 * whatever the cache already holds.
 */
package com.torneren.android.app.widget

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.hearst.magnumapi.network.gson.AppGson
import com.hearst.magnumapi.network.model.data.WidgetData
import com.torneren.android.app.R
import com.torneren.android.app.utils.SharedPrefsUtils
import java.net.URL

class UpdateWidgetDataWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val json = URL(applicationContext.getString(R.string.widget_data_url)).readText()
        // The result is parsed only as a check. A body Gson rejects throws, and an empty one gives
        // null and fails checkNotNull. Either way the cache and the widgets are left untouched, so
        // only JSON that parses ever replaces the cached feed.
        checkNotNull(AppGson.CUSTOM.fromJson(json, WidgetData::class.java))
        SharedPrefsUtils.setWidgetData(json)
        HTVWidgetProvider.updateWidgets(applicationContext)
        return Result.success()
    }
}

class UpdateWidgetUIWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        HTVWidgetProvider.updateWidgets(applicationContext)
        return Result.success()
    }
}
