/*
 * Wraps the platform CountDownTimer and forwards its two callbacks to overridable methods, so
 * subclasses extend this class rather than the framework's.
 */
package com.zalmevik.news.util2

import android.os.CountDownTimer

/**
 * A countdown whose callbacks subclasses may override and call through super: onTick with the
 * time left every interval, then onFinish.
 */
open class CountdownTimer(millisInFuture: Long, interval: Long) {

    private val timer = object : CountDownTimer(millisInFuture, interval) {
        // this@CountdownTimer points at the outer object. Without it, the call would resolve to
        // the inner timer's own onTick and recurse.
        override fun onTick(millisUntilFinished: Long) = this@CountdownTimer.onTick(millisUntilFinished)
        override fun onFinish() = this@CountdownTimer.onFinish()
    }

    open fun onTick(millisUntilFinished: Long) {}

    open fun onFinish() {}

    fun start() {
        timer.start()
    }

    fun cancel() {
        timer.cancel()
    }
}
