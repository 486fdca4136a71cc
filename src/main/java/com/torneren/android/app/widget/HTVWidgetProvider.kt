/*
 * Drives a home-screen widget: it reacts to the system's widget broadcasts, redraws each placed
 * instance through WidgetView, and manages the WorkManager jobs that refresh its data and UI.
 * onUpdate schedules jobs and then redraws, a resize redraws only that one instance, and removing
 * the last instance cancels the jobs. Jobs are enqueued and cancelled under the same unique names,
 * so scheduling again replaces the old jobs instead of adding more. Cached data is kept as JSON in
 * shared preferences and parsed into WidgetData on demand.
 */
package com.torneren.android.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.hearst.magnumapi.network.gson.AppGson
import com.hearst.magnumapi.network.model.data.WidgetData
import com.torneren.android.app.application.Application
import com.torneren.android.app.utils.SharedPrefsUtils
import com.torneren.android.app.utils.kotlinextensions.LOG_TAG
import java.util.concurrent.TimeUnit
import timber.log.Timber

class HTVWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Timber.tag applies only to the next log call, which is why it is repeated before every
        // log line in this class.
        Timber.tag(LOG_TAG)
        Timber.d("onUpdate broadcast received")
        // Scheduling comes first and replaces any pending jobs, so every update broadcast queues a
        // fresh immediate data fetch and restarts both periodic timers.
        scheduleJobs(context)
        updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    /**
     * The newOptions bundle is not read here; updateWidgets fetches the current options for this
     * id from the manager itself.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle) {
        Timber.tag(LOG_TAG)
        Timber.d("onAppWidgetOptionsChanged")
        updateWidgets(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    /**
     * Called when the last instance of this provider is removed, so no widget is left to receive
     * updates.
     */
    override fun onDisabled(context: Context) {
        Timber.tag(LOG_TAG)
        Timber.d("onDisabled")
        cancelJobs(context)
    }

    override fun onEnabled(context: Context?) {
        Timber.tag(LOG_TAG)
        Timber.d("onEnabled")
    }

    companion object {
        /**
         * Both windows below are 15 in this unit, which is WorkManager's minimum interval for
         * periodic work.
         */
        private val UPDATES_TIMEUNIT = TimeUnit.MINUTES

        // How often should the app hit WISN for a widget data update
        private const val UPDATE_DATA_WINDOW = 15L

        // How often should we update the widget UI from cached data
        private const val UPDATE_UI_WINDOW = 15L

        // Job tag constants
        private const val UPDATE_IMMEDIATELY_JOB_TAG = "widget_wisn_update_now_job"
        private const val PERIODIC_DATA_UPDATE_JOB_TAG = "widget_wisn_periodic_data_job"
        private const val PERIODIC_UI_UPDATE_JOB_TAG = "widget_wisn_periodic_ui_job"

        /**
         * Any parse failure, such as malformed stored JSON, is logged and turned into null, so
         * callers must handle a missing cache.
         */
        fun getCachedWidgetData(): WidgetData? {
            val widgetJson = SharedPrefsUtils.getWidgetData()
            try {
                return AppGson.CUSTOM.fromJson(widgetJson, WidgetData::class.java)
            } catch (t: Throwable) {
                Timber.tag(LOG_TAG)
                Timber.e(t, "Error deserializing widget json")
                return null
            }
        }

        /**
         * Returns the ids of every placed instance of this provider; the manager defaults to the
         * one for ctx.
         */
        private fun getAppWidgetIds(ctx: Context, widgetManager: AppWidgetManager = AppWidgetManager.getInstance(ctx)) = widgetManager.getAppWidgetIds(ComponentName(ctx, HTVWidgetProvider::class.java))

        /**
         * The context defaults to the application's, so callers without a Context can still check
         * whether any instance exists.
         */
        @JvmStatic
        fun hasActiveWidgets(context: Context = Application.INSTANCE.context): Boolean {
            return getAppWidgetIds(context).isNotEmpty()
        }

        @JvmStatic
        fun updateWidgets(context: Context, appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context), appWidgetIds: IntArray = getAppWidgetIds(context, appWidgetManager)) {
            Timber.tag(LOG_TAG)
            Timber.d("updating widgets UI")
            // With no ids, no widget is placed, so the background jobs are cancelled; the loop
            // below then does nothing.
            if (appWidgetIds.isEmpty()) {
                cancelJobs(context)
            }
            appWidgetIds.forEach { appWidgetId: Int ->
                val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                // Each instance is sized by its minimum width and height; getInt returns 0 when a
                // key is absent, so WidgetView may receive 0 by 0.
                val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
                val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)
                // A failure on one widget is logged and skipped, so the remaining ids are still
                // updated.
                try {
                    val rv = WidgetView.getRemoteViews(context, width, height)
                    appWidgetManager.updateAppWidget(appWidgetId, rv)
                } catch (e: Exception) {
                    Timber.tag(LOG_TAG)
                    Timber.e(e, "Failed to updated app widget with id $appWidgetId")
                }
            }
        }

        @JvmStatic
        fun scheduleJobs(context: Context) {
            // Only the two data requests use this constraint; the UI request has none, so it can
            // run without a network.
            val networkConstraint: Constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val updateImmediately = OneTimeWorkRequestBuilder<UpdateWidgetDataWorker>()
                .setConstraints(networkConstraint)
                .build()

            val periodicDataUpdateRequest = PeriodicWorkRequestBuilder<UpdateWidgetDataWorker>(UPDATE_DATA_WINDOW, UPDATES_TIMEUNIT)
                .setConstraints(networkConstraint)
                .build()

            val updateWidgetUIRequest = PeriodicWorkRequestBuilder<UpdateWidgetUIWorker>(UPDATE_UI_WINDOW, UPDATES_TIMEUNIT)
                .build()

            val workManager = WorkManager.getInstance(context)
            // REPLACE cancels any work already queued under the same name and enqueues this
            // request, so repeated calls never leave duplicate jobs.
            workManager.enqueueUniqueWork(UPDATE_IMMEDIATELY_JOB_TAG, ExistingWorkPolicy.REPLACE, updateImmediately)
            workManager.enqueueUniquePeriodicWork(PERIODIC_DATA_UPDATE_JOB_TAG, ExistingPeriodicWorkPolicy.REPLACE, periodicDataUpdateRequest)
            workManager.enqueueUniquePeriodicWork(PERIODIC_UI_UPDATE_JOB_TAG, ExistingPeriodicWorkPolicy.REPLACE, updateWidgetUIRequest)
        }

        @JvmStatic
        fun cancelJobs(context: Context) {
            Timber.tag(LOG_TAG)
            Timber.d("Cancelling Widget Jobs")
            val workManager = WorkManager.getInstance(context)
            // The names match those used in scheduleJobs; cancelling a name with no queued work
            // has no effect.
            workManager.cancelUniqueWork(PERIODIC_UI_UPDATE_JOB_TAG)
            workManager.cancelUniqueWork(PERIODIC_DATA_UPDATE_JOB_TAG)
            workManager.cancelUniqueWork(UPDATE_IMMEDIATELY_JOB_TAG)
        }
    }
}
