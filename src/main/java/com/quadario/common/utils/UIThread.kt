package com.quadario.common.utils

import com.quadario.common.mvpBase.BaseApplication

/** Posts the task to the main thread. */
fun runOnUIThread(r: Runnable) = BaseApplication.executors.mainExecutor.execute(r)
