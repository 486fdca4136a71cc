/*
 * Keeps the raw widget JSON under one key in the default preferences, fetched on each call through
 * Application.INSTANCE.
 */
package com.torneren.android.app.utils

import android.preference.PreferenceManager
import com.torneren.android.app.application.Application

object SharedPrefsUtils {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(Application.INSTANCE.context)

    fun getWidgetData(): String? = prefs.getString("widget_data", null)

    fun setWidgetData(json: String) = prefs.edit().putString("widget_data", json).apply()
}
