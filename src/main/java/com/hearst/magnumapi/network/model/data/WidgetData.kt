/*
 * One parsed widget feed; a missing location or conditions stays null.
 */
package com.hearst.magnumapi.network.model.data

data class WidgetData(val location: String?, val temperature: Int, val conditions: String?)
