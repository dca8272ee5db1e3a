// Stand-in for the host app SDK's logger: hands each line on to android.util.Log.
package com.fenrorex.logger

import android.util.Log

object Logger {
    private const val TAG = "fenrorex"

    fun i(message: String) = Log.i(TAG, message)

    fun d(message: String) = Log.d(TAG, message)

    fun w(message: String) = Log.w(TAG, message)

    fun e(message: String) = Log.e(TAG, message)

    fun e(throwable: Throwable?, message: String) = Log.e(TAG, message, throwable)
}
