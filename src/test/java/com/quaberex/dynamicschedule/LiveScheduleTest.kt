/*
 * Drives ScheduleService, MainActivity's tracking buttons and AlarmReceiver under Robolectric with
 * a faked local clock. at() shifts the default time zone so that the real current moment reads as
 * a chosen weekday and time, and local() turns a later wall time back into real millis. Most tests
 * seed Monday in schedule_prefs, start the service with a START intent, and check its foreground
 * notification and alarms. The alarms are told apart by request code: 2 for the item end, 0 for
 * the next school-day start. The zone is restored after each test.
 */
package com.quaberex.dynamicschedule

import android.app.AlarmManager
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowToast
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class LiveScheduleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("schedule_prefs", Context.MODE_PRIVATE)
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val zone = TimeZone.getDefault()
    /**
     * Real millis captured by the last at() call; local() counts from it.
     */
    private var base = 0L

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /** Makes Calendar see [day] at [hour]:[minute]:[second]; [base] is the real time of that moment. */
    private fun at(day: Int, hour: Int, minute: Int, second: Int = 10) {
        // The zone offset is the gap between now and the wanted wall time, built in UTC within the
        // current week, so any Calendar reading now sees that wall time. Example: now Wednesday
        // 12:00:00 UTC and at(MONDAY, 10, 5) give about minus 2 days 1 h 55 min, well inside Int
        // millis.
        base = System.currentTimeMillis()
        val wall = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            timeInMillis = base
            set(Calendar.DAY_OF_WEEK, day); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, second); set(Calendar.MILLISECOND, 0)
        }
        TimeZone.setDefault(SimpleTimeZone((wall.timeInMillis - base).toInt(), "test"))
    }

    /** The real time that is [days] days, [hour]:[minute] local time after the moment set by [at]. */
    private fun local(days: Int, hour: Int, minute: Int) = Calendar.getInstance().apply {
        // Runs in the faked zone, so days and hours are counted as the app's own Calendar sees
        // them, e.g. Saturday plus 2 days is Monday.
        timeInMillis = base; add(Calendar.DAY_OF_YEAR, days); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Records are name|classroom|minutes|type|emoji joined by ';': Физика 10:00–10:45, a break to
     * 10:55, Химия to 11:40.
     */
    private fun monday() = prefs.edit().putString("startTime_0", "10:00")
        .putString("scheduleList_0", "Физика|301|45|Урок|⚡;Перемена||10|Перемена|☕;Химия|204|45|Урок|🧪").commit()

    private fun service() =
        Robolectric.buildService(ScheduleService::class.java, Intent(app, ScheduleService::class.java).setAction("START")).create().startCommand(0, 1)

    /**
     * Returns null both for no match and for several, so a !! on it also checks there is exactly
     * one alarm with that code.
     */
    private fun alarm(requestCode: Int) = alarms.scheduledAlarms.singleOrNull { shadowOf(it.operation).requestCode == requestCode }
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    private fun assertServiceStarted() {
        val started = shadowOf(app).nextStartedService
        assertEquals("START", started.action)
        assertEquals(ScheduleService::class.java.name, started.component!!.className)
    }

    /** START shows an ongoing notification counting down to [end], with an alarm just after it. */
    private fun assertLive(title: String, text: String, end: Long): Notification {
        val n = shadowOf(service().get()).lastForegroundNotification
        assertEquals(title, n.text(Notification.EXTRA_TITLE))
        assertEquals(text, n.text(Notification.EXTRA_TEXT))
        assertTrue(n.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The notification time must lie 0 to 1.5 s after the end, while alarm 2 must fall 0.1 to
        // 1.6 s after it, never on it.
        assertTrue(n.`when` - end in 0..1500)
        assertTrue(alarm(2)!!.triggerAtTime - end in 100..1600)
        return n
    }

    @Test
    fun startTrackingNeedsExactAlarmPermission() {
        // With exact alarms refused, the start button opens the permission screen and neither
        // stores anything nor starts the service.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity).nextStartedActivity // the notification permission request
        activity.findViewById<View>(R.id.btnStartTracking).performClick()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).nextStartedActivity.action)
        assertEquals("Пожалуйста, разрешите точные будильники для работы таймера", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun startTrackingStoresSetsTodaysAlarmAndStartsService() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // 7:00 is before the default 08:00 start, so alarm 0 is due later the same day.
        at(Calendar.MONDAY, 7, 0)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnStartTracking).performClick()
        // The time goes under the shared key startTime; the empty Monday is stored as an empty
        // string.
        assertEquals("08:00", prefs.getString("startTime", null))
        assertEquals("", prefs.getString("scheduleList_0", null))
        assertEquals(local(0, 8, 0), alarm(0)!!.triggerAtTime)
        assertServiceStarted()
    }

    @Test
    fun lessonNowCountsDownToItsEnd() {
        at(Calendar.MONDAY, 10, 5)
        monday()
        val n = assertLive("Физика (Каб. 301)", "Сейчас идет урок", local(0, 10, 45))
        assertTrue(n.text(Notification.EXTRA_BIG_TEXT).endsWith("День: Понедельник"))
    }

    @Test
    fun breakNowNamesTheNextLesson() {
        at(Calendar.MONDAY, 10, 50)
        monday()
        assertLive("След: Химия (Каб. 204)", "Перемена, можно отдохнуть!", local(0, 10, 55))
    }

    @Test
    fun beforeTheStartWaitsForTheFirstLesson() {
        at(Calendar.MONDAY, 9, 30)
        monday()
        assertLive("След: Физика (Каб. 301)", "Перемена, можно отдохнуть!", local(0, 10, 0))
        // A start time without minutes counts them as 0.
        prefs.edit().putString("startTime_0", "10:").commit()
        assertLive("След: Физика (Каб. 301)", "Перемена, можно отдохнуть!", local(0, 10, 0))
    }

    @Test
    fun dayOverEmptyDayAndWeekendStopAndSetTheNextSchoolDayAlarm() {
        // Tuesday has an empty list and, like Wednesday, no start time of its own, so both fall
        // back to the shared 08:30.
        prefs.edit().putString("startTime", "08:30").putString("scheduleList_1", "").commit()
        monday()
        // Monday after its last item (11:40) waits for Tuesday; an empty Tuesday after its start
        // waits for Wednesday; Saturday skips Sunday for Monday's own start.
        listOf(listOf(Calendar.MONDAY, 12, 1, 8, 30), listOf(Calendar.TUESDAY, 9, 1, 8, 30), listOf(Calendar.SATURDAY, 9, 2, 10, 0))
            .forEachIndexed { i, (day, hour, days, nextHour, nextMinute) ->
                at(day, hour, 0)
                val service = service().get()
                // Runs what the service posted to the main looper before its state is checked.
                shadowOf(Looper.getMainLooper()).idle()
                assertTrue(shadowOf(service).isStoppedBySelf)
                assertEquals(i + 1, ShadowToast.shownToastCount())
                assertEquals("Уроки на сегодня завершены или не добавлены!", ShadowToast.getTextOfLatestToast())
                // alarm() needs a single match, so each case's alarm 0 must have replaced the
                // previous one.
                assertEquals(local(days, nextHour, nextMinute), alarm(0)!!.triggerAtTime)
            }
    }

    @Test
    fun stopTrackingCancelsTheAlarmAndRemovesTheNotification() {
        at(Calendar.MONDAY, 10, 5)
        monday()
        val controller = service()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnStopTracking).performClick()
        // The intent sent by the stop button reaches the same running instance as its second
        // start.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertNull(alarm(2))
        val shadow = shadowOf(controller.get())
        assertTrue(shadow.isForegroundStopped && shadow.notificationShouldRemoved && shadow.isStoppedBySelf)
    }

    @Test
    fun firedAlarmsStartTheServiceAgain() {
        at(Calendar.MONDAY, 10, 5)
        monday()
        // service() sets alarm 2 and scheduleNextAlarm adds alarm 0, so both codes can be fired.
        service()
        ScheduleService.scheduleNextAlarm(app)
        for (requestCode in listOf(2, 0)) {
            alarms.fireAlarm(alarm(requestCode)!!)
            shadowOf(Looper.getMainLooper()).idle()
            assertServiceStarted()
        }
    }

    @Test
    fun screenOnAfterTheEndMovesToTheNextItem() {
        // Two seconds before Физика ends, the first notification still shows the lesson.
        at(Calendar.MONDAY, 10, 44, 58)
        monday()
        val service = service().get()
        assertEquals("Сейчас идет урок", shadowOf(service).lastForegroundNotification.text(Notification.EXTRA_TEXT))
        // Wait until 0.3 s past the real end; with no alarm fired, the SCREEN_ON broadcast must
        // bring the break text.
        Thread.sleep(maxOf(0, base + 2300 - System.currentTimeMillis()))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Перемена, можно отдохнуть!", shadowOf(service).lastForegroundNotification.text(Notification.EXTRA_TEXT))
    }
}
