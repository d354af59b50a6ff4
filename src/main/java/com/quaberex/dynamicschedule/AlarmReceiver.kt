package com.quaberex.dynamicschedule

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives both of ScheduleService's alarms (the end of the current item, request code 2, and the
 * next school-day start, request code 0) and restarts the live update.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val serviceIntent = Intent(context, ScheduleService::class.java).apply { action = "START" }
        try { context.startForegroundService(serviceIntent) } catch (e: Exception) { e.printStackTrace() }
    }
}
