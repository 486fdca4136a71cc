/*
 * Log tag: the enclosing class's simple name if any, else its own.
 */
package com.torneren.android.app.utils.kotlinextensions

val Any.LOG_TAG: String get() = (javaClass.enclosingClass ?: javaClass).simpleName
