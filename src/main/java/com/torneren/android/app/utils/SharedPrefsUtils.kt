package com.torneren.android.app.utils

import android.preference.PreferenceManager
import com.torneren.android.app.application.Application

object SharedPrefsUtils {
    private const val WIDGET_DATA = "widget_data"

    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(Application.INSTANCE.context)

    fun getWidgetData(): String? = prefs.getString(WIDGET_DATA, null)

    fun setWidgetData(json: String) = prefs.edit().putString(WIDGET_DATA, json).apply()
}
