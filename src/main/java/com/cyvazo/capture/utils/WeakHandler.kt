package com.cyvazo.capture.utils

import android.os.Handler
import android.os.Looper

/** Posts work to the thread of the given Looper. */
class WeakHandler(looper: Looper) {

    private val handler = Handler(looper)

    fun post(runnable: Runnable) = handler.post(runnable)
}
