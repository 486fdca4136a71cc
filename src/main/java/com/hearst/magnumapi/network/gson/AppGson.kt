/*
 * Holds one shared Gson with default settings for parsing feed JSON.
 */
package com.hearst.magnumapi.network.gson

import com.google.gson.Gson

object AppGson {
    val CUSTOM = Gson()
}
