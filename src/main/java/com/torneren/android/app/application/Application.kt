/*
 * Publishes the running instance as INSTANCE during onCreate and plants Timber's debug tree;
 * reading INSTANCE before onCreate throws.
 */
package com.torneren.android.app.application

import android.content.Context
import timber.log.Timber

class Application : android.app.Application() {

    val context: Context get() = applicationContext

    override fun onCreate() {
        super.onCreate()
        INSTANCE = this
        Timber.plant(Timber.DebugTree())
    }

    companion object {
        lateinit var INSTANCE: Application
    }
}
