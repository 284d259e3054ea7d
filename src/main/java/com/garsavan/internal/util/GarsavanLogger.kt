/*
 * Thin wrappers over Android's Log at info and error level, using the caller's tag.
 */
package com.garsavan.internal.util

import android.util.Log

/**
 * The SDK's logging, through [Log].
 */
internal object GarsavanLogger {

    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun error(tag: String, message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }
}
