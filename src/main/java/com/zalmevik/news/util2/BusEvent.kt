/*
 * Wraps an integer code and an optional payload into one event type posted on the default
 * EventBus.
 */
package com.zalmevik.news.util2

import org.greenrobot.eventbus.EventBus

class BusEvent(val code: Int? = 0, val payload: Any? = null) {
    companion object {
        fun post(code: Int? = 0, payload: Any? = null) {
            EventBus.getDefault().post(BusEvent(code, payload))
        }
    }
}
