/*
 * Lists packages by their latest activity-resume event within the last week, newest first.
 * getRecentPackages queries UsageStatsManager over that window, keeps each package's last resume
 * time and sorts on it. MAX_COUNT and UPDATE_ACTION are only constants for callers, and the list
 * returned here is not capped.
 */
package com.valdetra.launcher8.apps

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.text.format.DateUtils

/**
 * The apps last brought to the foreground, read from the system's usage events, so launches from
 * anywhere (home, voice, notifications) count.
 */
class RecentApps(private val context: Context) {

    companion object {
        /**
         * Request key a host fires to make its recent list reload.
         */
        const val UPDATE_ACTION = "com.valdetra.launcher8.action.UPDATE_RECENT_APPS"

        /**
         * The recent list fills the same four slots as the hot seat.
         */
        const val MAX_COUNT = 4

        /**
         * One week in milliseconds: the query window ends now and starts one PERIOD earlier.
         */
        private const val PERIOD = DateUtils.WEEK_IN_MILLIS
    }

    /**
     * Package names, most recently resumed first, each once.
     */
    fun getRecentPackages(): List<String> {
        val manager = context.getSystemService(UsageStatsManager::class.java) ?: return emptyList()
        val end = System.currentTimeMillis()
        // A missing manager or a null result gives an empty list instead of an error.
        val events = manager.queryEvents(end - PERIOD, end) ?: return emptyList()
        val lastResumed = HashMap<String, Long>()
        // One Event object is reused, and getNextEvent fills it in place for each event.
        val event = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(event)
            if (event.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                // Each package keeps only the last resume time read for it, so it appears once in
                // the result.
                lastResumed[event.packageName] = event.timeStamp
            }
        }
        return lastResumed.entries.sortedByDescending { it.value }.map { it.key }
    }
}
