/*
 * Calls AlertWatch.start with the receiving context for any broadcast it gets, without checking
 * the intent's action.
 */
package com.quavilor.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 부팅 후 AlertWatch를 다시 시작한다. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        AlertWatch.start(ctx)
    }
}
