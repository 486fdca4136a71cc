/*
 * Builds the widget's RemoteViews from the cached feed and hides the optional lines on small
 * sizes.
 */
package com.torneren.android.app.widget

import android.content.Context
import android.view.View
import android.widget.RemoteViews
import com.torneren.android.app.R

object WidgetView {
    fun getRemoteViews(context: Context, width: Int, height: Int) = RemoteViews(context.packageName, R.layout.widget).apply {
        val data = HTVWidgetProvider.getCachedWidgetData()
        setTextViewText(R.id.widget_location, data?.location)
        // With no cached feed, the temperature shows the widget_no_data string and the location
        // and conditions get null. A temperature of 72 shows "72°".
        setTextViewText(R.id.widget_temperature, data?.let { "${it.temperature}°" } ?: context.getString(R.string.widget_no_data))
        setTextViewText(R.id.widget_conditions, data?.conditions)
        // The bounds are strict. A width of 179 hides location and 180 shows it; likewise a height
        // under 110 hides conditions.
        setViewVisibility(R.id.widget_location, if (width < 180) View.GONE else View.VISIBLE)
        setViewVisibility(R.id.widget_conditions, if (height < 110) View.GONE else View.VISIBLE)
    }
}
