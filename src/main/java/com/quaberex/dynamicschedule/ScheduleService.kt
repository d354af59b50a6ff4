/*
 * Keeps an ongoing foreground notification that counts down to the end of the current lesson or
 * break in a weekday timetable stored in SharedPreferences. A "START" intent runs startLiveUpdate,
 * which asks getActiveScheduleItem for the item covering the current minute. It then posts the
 * countdown notification and arms an exact alarm to AlarmReceiver for the moment that item ends. A
 * screen-on/time-tick receiver compares the shared currentEndTimeMs with the clock and reruns
 * startLiveUpdate if that moment has passed. When no item is active, the service arms
 * scheduleNextAlarm for the next weekday start and stops itself, and "STOP" cancels the
 * end-of-item alarm before stopping.
 */
package com.quaberex.dynamicschedule

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Icon
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.Toast
import java.util.Calendar

/**
 * Both the timetable lookup and the notification content are rebuilt from preferences on every
 * refresh, so the only state kept between refreshes is currentEndTimeMs.
 */
class ScheduleService : Service() {

    private var updateRunnable: Runnable? = null
    /**
     * Runs on the main looper, which the toast in startLiveUpdate is posted to.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Wall-clock millis at which the displayed item ends; 0 means no countdown has been set yet,
     * and the receiver ignores that case.
     */
    private var currentEndTimeMs: Long = 0
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only lives while the service
     * does.
     */
    private var screenReceiver: android.content.BroadcastReceiver? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()

        screenReceiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // TIME_TICK arrives once a minute, which bounds how late a missed end can be
                // noticed even if the alarm is delayed.
                if (intent.action == Intent.ACTION_SCREEN_ON || intent.action == Intent.ACTION_TIME_TICK) {
                    // Check if we passed the end time while screen was off
                    if (System.currentTimeMillis() >= currentEndTimeMs && currentEndTimeMs > 0) {
                        // Rereads the timetable, so this either shows the next item or takes the
                        // stop path when nothing is active.
                        startLiveUpdate() // Will naturally switch to the next break or finish
                    }
                }
            }
        }
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_ON)
        filter.addAction(Intent.ACTION_TIME_TICK)
        registerReceiver(screenReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        screenReceiver?.let { unregisterReceiver(it) }
    }

    /**
     * Only "START" and "STOP" do anything; a null intent, such as one from a START_STICKY restart,
     * falls through both branches and changes nothing.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "START" -> {
                startLiveUpdate()
            }
            "STOP" -> {
                updateRunnable?.let { handler.removeCallbacks(it) }
                // Cancel AlarmManager if user forces stop
                val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Request code 2 and the same AlarmReceiver intent must match the PendingIntent
                // from startLiveUpdate for cancel to find it; the request-code-0 alarm from
                // scheduleNextAlarm is left armed.
                val alarmIntent = PendingIntent.getBroadcast(
                    this, 2,
                    Intent(this, AlarmReceiver::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                alarmManager.cancel(alarmIntent)

                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_STICKY
    }

    /**
     * endTimeMinutes counts minutes since midnight; empty nextName means no later non-break item
     * exists that day.
     */
    data class ScheduleState(
        val name: String, 
        val classroom: String, 
        val type: String, 
        val endTimeMinutes: Int,
        val nextName: String = "",
        val nextClassroom: String = "",
        val emoji: String = "\uD83D\uDCDA"
    )

    /**
     * Entries are stored per weekday as "name|classroom|duration|type[|emoji]" joined by ";",
     * placed back to back from the day's start time.
     */
    private fun getActiveScheduleItem(): ScheduleState? {
        val calendar = Calendar.getInstance()
        val calDay = calendar.get(Calendar.DAY_OF_WEEK) // Sunday=1, Saturday=7
        /**
         * Maps Monday..Friday to 0..4, Saturday to 5 and Sunday to 6, e.g. Wednesday (4) minus
         * Monday (2) gives 2.
         */
        val dayIndex = if (calDay == Calendar.SUNDAY) 6 else calDay - Calendar.MONDAY 
        
        if (dayIndex !in 0..4) return null // Weekend (Sat=5, Sun=6) or invalid

        val prefs = getSharedPreferences("schedule_prefs", Context.MODE_PRIVATE)
        /**
         * A per-day start time wins, then the shared "startTime" key, then "08:00".
         */
        val startTime = prefs.getString("startTime_$dayIndex", prefs.getString("startTime", "08:00")) ?: "08:00"
        val scheduleList = prefs.getString("scheduleList_$dayIndex", "") ?: ""
        if (scheduleList.isEmpty()) return null

        val timeParts = startTime.split(":")
        if (timeParts.size != 2) return null
        
        /**
         * "08:30" gives 8*60+30 = 510; a non-numeric minute counts as 0, but a non-numeric hour
         * returns null.
         */
        val startHourMin = timeParts[0].toIntOrNull()?.times(60)?.plus(timeParts[1].toIntOrNull() ?: 0) ?: return null
        val nowHourMin = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)

        val items = scheduleList.split(";")
        /**
         * Each item starts where the previous one ended; entries with fewer than four fields are
         * skipped without advancing this clock.
         */
        var currentStartMin = startHourMin

        // Find the CURRENT item
        for (index in items.indices) {
            val parts = items[index].split("|")
            if (parts.size >= 4) {
                val name = parts[0]
                val classroom = parts[1]
                // A non-numeric duration counts as 0, giving an empty range that can never match.
                val duration = parts[2].toIntOrNull() ?: 0
                val type = parts[3]
                val emoji = if (parts.size >= 5) parts[4] else getEmojiForSubject(parts[0])
                val endTimeForItem = currentStartMin + duration

                // Half-open range: with start 480 and a 45-minute first item covering 480..524, a
                // following 10-minute item matches at minute 530 and reports end 535.
                if (nowHourMin in currentStartMin until endTimeForItem) {
                    // Find the next lesson after the current item, skipping breaks
                    var nextName = ""
                    var nextClassroom = ""
                    for (i in index + 1 until items.size) {
                        val nextParts = items[i].split("|")
                        // Items typed "Перемена" and malformed entries are skipped so that the
                        // "next" field names a lesson.
                        if (nextParts.size >= 4 && nextParts[3] != "Перемена") {
                            nextName = nextParts[0]
                            nextClassroom = nextParts[1]
                            break
                        }
                    }
                    return ScheduleState(name, classroom, type, endTimeForItem, nextName, nextClassroom, emoji)
                }
                currentStartMin = endTimeForItem
            }
        }

        // If nothing is active, check if we are before the schedule starts
        if (nowHourMin < startHourMin) {
            // Find the first lesson
            var nextName = ""
            var nextClassroom = ""
            for (item in items) {
                val parts = item.split("|")
                if (parts.size >= 4 && parts[3] != "Перемена") {
                    nextName = parts[0]
                    nextClassroom = parts[1]
                    break
                }
            }
            // Typed as a break, so startLiveUpdate titles it with the first lesson and counts down
            // to the day's start minute.
            return ScheduleState("Ожидание занятий", "", "Перемена", startHourMin, nextName, nextClassroom, "⏳")
        }
        return null // Day is over or schedule is empty
    }

    private fun getEmojiForSubject(subjectName: String): String {
        val lower = subjectName.lowercase()
        // The first matching substring wins, so order matters: a name containing "физик" takes the
        // earlier branch, never the later "физ" one, and "английск" is tested before "язык".
        return when {
            lower.contains("алгебра") || lower.contains("математ") || lower.contains("геометр") -> "📐"
            lower.contains("физик") -> "⚡"
            lower.contains("хими") -> "🧪"
            lower.contains("биолог") -> "🧬"
            lower.contains("информатик") || lower.contains("программ") || lower.contains("комп") -> "💻"
            lower.contains("истори") -> "🏛"
            lower.contains("общество") || lower.contains("прав") -> "⚖"
            lower.contains("географи") -> "🌍"
            lower.contains("литератур") -> "📖"
            lower.contains("английск") || lower.contains("иностран") -> "🇬🇧"
            lower.contains("русск") || lower.contains("язык") -> "🔤"
            lower.contains("физ") || lower.contains("спорт") -> "🏃"
            lower.contains("искусств") || lower.contains("изо") || lower.contains("музык") -> "🎨"
            lower.contains("перемена") -> "☕"
            lower.contains("ожидание") -> "⏳"
            else -> "📚"
        }
    }

    /**
     * Draws the emoji into a 128x128 bitmap at text size 89.6 px (128*0.7) so it can serve as the
     * notification icon.
     */
    private fun createEmojiIcon(emoji: String): Icon {
        val size = 128
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size * 0.7f
            textAlign = Paint.Align.CENTER
        }
        
        // Center text vertically
        val xPos = canvas.width / 2f
        // Ascent is negative, so subtracting half of descent+ascent lowers the baseline below the
        // midpoint and centres the glyph box vertically.
        val yPos = (canvas.height / 2f) - ((paint.descent() + paint.ascent()) / 2f)
        canvas.drawText(emoji, xPos, yPos, paint)
        
        return Icon.createWithBitmap(bitmap)
    }

    private fun startLiveUpdate() {
        val activeItem = getActiveScheduleItem()

        if (activeItem == null) {
            // School is closed or schedule empty/finished
            val builder = Notification.Builder(this, "schedule_channel")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Dynamic Schedule")
                .setContentText("Уроки завершены или не добавлены")
                
            // The notification is posted in the foreground and then removed by stopForeground just
            // below, before the service stops.
            startForeground(1, builder.build())
            // Arms the request-code-0 alarm for the next weekday start, even when today's items
            // simply are not stored.
            scheduleNextAlarm(this)

            updateRunnable?.let { handler.removeCallbacks(it) }
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            
            // Show a cozy toast
            handler.post {
                Toast.makeText(applicationContext, "Уроки на сегодня завершены или не добавлены!", Toast.LENGTH_LONG).show()
            }
            return
        }

        val now = Calendar.getInstance()
        val currentTimeMillis = System.currentTimeMillis()
        val nowHourMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val currentSecond = now.get(Calendar.SECOND)
        
        // Time remaining in seconds
        val secondsRemaining = ((activeItem.endTimeMinutes - nowHourMin) * 60) - currentSecond
        val endTimeMillis = currentTimeMillis + (secondsRemaining * 1000L)
        
        // Memorize the exact end time so the Screen On receiver can evaluate it
        currentEndTimeMs = endTimeMillis

        // Format text
        val title = if (activeItem.type == "Перемена") {
            if (activeItem.nextName.isNotEmpty()) {
                "След: ${activeItem.nextName}" + if (activeItem.nextClassroom.isNotEmpty()) " (Каб. ${activeItem.nextClassroom})" else ""
            } else {
                "Перемена"
            }
        } else {
            // Lessons show their own name and room; breaks show the upcoming lesson instead.
            if (activeItem.classroom.isNotEmpty()) "${activeItem.name} (Каб. ${activeItem.classroom})" else activeItem.name
        }
        
        val timeText = if (activeItem.type == "Перемена") "Перемена, можно отдохнуть!" else "Сейчас идет урок"
        
        // Days of week mapping
        val daysOfWeek = arrayOf("Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье")
        val calDay = now.get(Calendar.DAY_OF_WEEK)
        // Same Monday=0 mapping as getActiveScheduleItem; weekend indices cannot be reached here
        // because weekends return null earlier.
        val dayName = daysOfWeek[if (calDay == Calendar.SUNDAY) 6 else calDay - Calendar.MONDAY]

        val iconObj = createEmojiIcon(activeItem.emoji)

        // With a countdown chronometer, setWhen gives the target time, so the system ticks the
        // display down without further updates.
        val builder = Notification.Builder(this, "schedule_channel")
            .setSmallIcon(iconObj)
            .setLargeIcon(iconObj)
            .setContentTitle(title)
            .setContentText(timeText)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_EVENT)
            .setUsesChronometer(true)
            .setChronometerCountDown(true) // Enable countdown
            .setWhen(endTimeMillis) // Set explicit end time for the countdown
            
        val bigTextStyle = Notification.BigTextStyle()
            .setBigContentTitle(title)
            .bigText("$timeText\nДень: $dayName")

        builder.setStyle(bigTextStyle)
            
        // Call setShortCriticalText through reflection, since it may not exist on every SDK
        try {
            // getMethod throws when the SDK lacks this builder method, and that is caught so the
            // notification is still built.
            val shortMethod = Notification.Builder::class.java.getMethod("setShortCriticalText", CharSequence::class.java)
            shortMethod.invoke(builder, title)
        } catch (e: Exception) {
            e.printStackTrace() // Might not exist on older SDK
        }

        // Inject android.requestPromotedOngoing extra
        val extras = Bundle()
        try {
            // Reads the constant's value from the SDK when present; otherwise the literal key is
            // stored.
            val extraConst = Notification::class.java.getField("EXTRA_REQUEST_PROMOTED_ONGOING").get(null) as String
            extras.putBoolean(extraConst, true)
        } catch (e: Exception) {
            extras.putBoolean("android.requestPromotedOngoing", true) // Fallback string
        }
        builder.addExtras(extras)

        val notification = builder.build()
        // Reusing id 1 replaces any earlier notification from this service instead of adding a
        // second one.
        startForeground(1, notification)

        updateRunnable?.let { handler.removeCallbacks(it) }
        
        // Schedule exact Alarm for when lesson naturally ends or enters the next break
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(this, AlarmReceiver::class.java)
        // FLAG_UPDATE_CURRENT with the fixed request code 2 means each refresh replaces the
        // previous end alarm, so at most one is pending.
        val pendingIntent = PendingIntent.getBroadcast(
            this, 
            2, 
            intent, 
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // 100ms buffer so the alarm fires slightly AFTER the exact minute boundary
        val fireTime = endTimeMillis + 100L

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                // canScheduleExactAlarms exists only from API 31, which the version check
                // guarantees.
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireTime, pendingIntent)
                } else {
                    // Fallback to window if exact permission is revoked
                    alarmManager.setWindow(AlarmManager.RTC_WAKEUP, fireTime, 1000, pendingIntent)
                }
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireTime, pendingIntent)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun createNotificationChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "schedule_channel",
                "Live Schedule Updates",
                NotificationManager.IMPORTANCE_HIGH
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Walks forward day by day, at most seven times, skipping Saturday and Sunday, and stops
         * at the first weekday whose start time is still in the future. For example, on Friday at
         * 15:00 with start 08:00, Friday 08:00 has passed and the weekend is skipped, so the alarm
         * is set for Monday 08:00.
         */
        fun scheduleNextAlarm(context: Context) {
            val prefs = context.getSharedPreferences("schedule_prefs", Context.MODE_PRIVATE)
            val now = Calendar.getInstance()

            // Look ahead up to 7 days
            for (i in 0..6) {
                val calDay = now.get(Calendar.DAY_OF_WEEK)
                if (calDay == Calendar.SATURDAY || calDay == Calendar.SUNDAY) {
                    now.add(Calendar.DAY_OF_YEAR, 1)
                    continue
                }

                val dayIndex = if (calDay == Calendar.SUNDAY) 6 else calDay - Calendar.MONDAY
                val startTime = prefs.getString("startTime_$dayIndex", prefs.getString("startTime", "08:00")) ?: "08:00"
                
                val timeParts = startTime.split(":")
                if (timeParts.size == 2) {
                    // Non-numeric parts fall back to hour 8 and minute 0; a start string without
                    // exactly one colon skips that day.
                    now.set(Calendar.HOUR_OF_DAY, timeParts[0].toIntOrNull() ?: 8)
                    now.set(Calendar.MINUTE, timeParts[1].toIntOrNull() ?: 0)
                    now.set(Calendar.SECOND, 0)
                    now.set(Calendar.MILLISECOND, 0)
                    
                    if (now.timeInMillis > System.currentTimeMillis()) {
                        break
                    }
                }
                now.add(Calendar.DAY_OF_YEAR, 1)
            }

            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, AlarmReceiver::class.java)
            // Request code 0 differs from the end alarm's code 2, so neither alarm replaces the
            // other.
            val pendingIntent = PendingIntent.getBroadcast(
                context, 
                0, 
                intent, 
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            try {
                // Check if we can schedule exact alarms (Android 12+ may require a specific permission)
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    if (alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now.timeInMillis, pendingIntent)
                    } else {
                        // Without exact-alarm permission the alarm may fire anywhere within a
                        // 600000 ms (10 minute) window after the start time.
                        alarmManager.setWindow(AlarmManager.RTC_WAKEUP, now.timeInMillis, 600000L, pendingIntent)
                    }
                } else {
                    // Before API 31 the exact alarm is set with setExact instead of
                    // setExactAndAllowWhileIdle.
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, now.timeInMillis, pendingIntent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
