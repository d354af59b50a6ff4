/*
 * Exercises MainActivity's weekday schedule editor under Robolectric. Tests tap the add buttons,
 * fill the AlertDialog fields, and read back both the rows in scheduleContainer and the records
 * stored in schedule_prefs. Each stored day is a ';'-joined list of
 * name|classroom|minutes|type|emoji records under scheduleList_<day>. The tests therefore also
 * check what happens to blank fields, bad numbers and separator characters typed by the user. The
 * main looper is idled after clicks that open or close dialogs.
 */
package com.quaberex.dynamicschedule

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so every test starts with a freshly set up activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val prefs = activity.getSharedPreferences("schedule_prefs", Context.MODE_PRIVATE)
    private val container get() = activity.findViewById<LinearLayout>(R.id.scheduleContainer)
    private val startTime get() = activity.findViewById<TextInputEditText>(R.id.etStartTime)

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the add button, types into the dialog's fields (null: left as it is) and confirms. */
    private fun add(button: Int, name: String?, emoji: String?, classroom: String, duration: String): AlertDialog {
        click(button)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Only non-null values are typed, so fields the dialog fills itself, as for a break, keep
        // their content.
        mapOf(R.id.etName to name, R.id.etEmoji to emoji, R.id.etClassroom to classroom, R.id.etDuration to duration)
            .forEach { (id, text) -> text?.let { dialog.findViewById<EditText>(id)!!.setText(it) } }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    private fun addLesson(name: String) = add(R.id.btnAddLesson, name, "", "1", "45")
    private fun rowText(row: Int, id: Int) = container.getChildAt(row).findViewById<TextView>(id)
    private fun names() = (0 until container.childCount).map { rowText(it, R.id.tvName).text.toString() }
    private fun stored(day: Int = 0) = prefs.getString("scheduleList_$day", null)
    /**
     * The cast holds only while the indicator's background is a plain ColorDrawable.
     */
    private fun indicatorColor(row: Int) = (container.getChildAt(row).findViewById<View>(R.id.vIndicator).background as ColorDrawable).color
    /**
     * Resolves a theme attribute to its color, so rows are compared with the theme rather than a
     * fixed value.
     */
    private fun themeColor(attr: Int) = TypedValue().also { activity.theme.resolveAttribute(attr, it, true) }.data

    private fun selectDay(day: Int) {
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        tabs.selectTab(tabs.getTabAt(day))
    }

    @Test
    fun startOpensMondayWithEmptyState() {
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Пн", "Вт", "Ср", "Чт", "Пт"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertEquals(0, tabs.selectedTabPosition)
        assertEquals("08:00", startTime.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyState).visibility)
        // Setup alone asks for the notification permission and nothing else.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun addLessonShowsRowStoresItAndReopens() {
        // The three lessons cover a blank emoji, an empty emoji and classroom with a non-numeric
        // duration, and '|' and ';' typed into fields.
        add(R.id.btnAddLesson, "Физика", " ", "301", "45")
        add(R.id.btnAddLesson, "Физкультура", "", "", "abc")
        add(R.id.btnAddLesson, "Химия|Лаб", "🧪;", "2;04", "40")
        assertEquals(listOf("⚡", "Физика", "Каб. 301", "⏱ 45 мин", "Урок"),
            listOf(R.id.tvEmoji, R.id.tvName, R.id.tvClassroom, R.id.chipDuration, R.id.tvType).map { rowText(0, it).text.toString() })
        // For Физкультура the empty emoji is still filled in, and the duration abc ends up as 10
        // minutes.
        assertEquals("🏃", rowText(1, R.id.tvEmoji).text.toString())
        assertEquals("⏱ 10 мин", rowText(1, R.id.chipDuration).text.toString())
        assertEquals(View.GONE, rowText(1, R.id.tvClassroom).visibility)
        assertEquals(themeColor(com.google.android.material.R.attr.colorPrimary), indicatorColor(0))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyState).visibility)

        // Destroying stores the day: the typed separators are dropped so each record keeps its
        // five fields, and the empty classroom stays an empty field.
        controller.pause().stop().destroy()
        assertEquals("Физика|301|45|Урок|⚡;Физкультура||10|Урок|🏃;ХимияЛаб|204|40|Урок|🧪", stored())
        val reopened = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(3, reopened.findViewById<LinearLayout>(R.id.scheduleContainer).childCount)
    }

    @Test
    fun addBreakHasFixedNameAndNoClassroom() {
        // Name and emoji are left as the dialog set them, and the typed classroom 12 must not
        // reach the record.
        val dialog = add(R.id.btnAddBreak, null, null, "12", "15")
        assertFalse(dialog.findViewById<EditText>(R.id.etName)!!.isEnabled)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.tilClassroom)!!.visibility)
        // A row's tag holds the same record string that is stored.
        assertEquals("Перемена||15|Перемена|☕", container.getChildAt(0).tag)
        assertEquals(themeColor(com.google.android.material.R.attr.colorOutline), indicatorColor(0))
    }

    @Test
    fun removeAndMoveAreStoredAtOnce() {
        // All three share classroom 1 and 45 minutes, so the stored records differ only in name
        // and emoji.
        listOf("Алгебра", "Химия", "История").forEach { addLesson(it) }
        fun tap(row: Int, button: Int) = container.getChildAt(row).findViewById<View>(button).performClick()
        // Moving the first row up and the last row down change nothing.
        tap(0, R.id.btnMoveUp)
        tap(2, R.id.btnMoveDown)
        assertEquals(listOf("Алгебра", "Химия", "История"), names())
        tap(2, R.id.btnMoveUp)
        // Nothing pauses the activity before this read, so a move is stored at once.
        assertEquals("Алгебра|1|45|Урок|📐;История|1|45|Урок|🏛;Химия|1|45|Урок|🧪", stored())
        tap(0, R.id.btnMoveDown)
        assertEquals(listOf("История", "Алгебра", "Химия"), names())
        tap(1, R.id.btnRemove)
        assertEquals("История|1|45|Урок|🏛;Химия|1|45|Урок|🧪", stored())
    }

    @Test
    fun switchDayStoresTheDayLeftAndLoadsTheChosenOne() {
        startTime.setText("07:45")
        controller.pause().resume()
        addLesson("Алгебра")
        selectDay(1)
        // Leaving Monday stores its list; Tuesday opens empty but still shows 07:45.
        assertEquals("Алгебра|1|45|Урок|📐", stored(0))
        assertEquals(0, container.childCount)
        assertEquals("07:45", startTime.text.toString())
        startTime.setText("09:00")
        addLesson("Химия")
        // Each day comes back with its own rows and time, so 09:00 was kept for Tuesday only.
        selectDay(0)
        assertEquals(listOf("Алгебра"), names())
        assertEquals("07:45", startTime.text.toString())
        selectDay(1)
        assertEquals(listOf("Химия"), names())
        assertEquals("09:00", startTime.text.toString())
    }

    @Test
    fun infoDialogOpensBatterySettings() {
        // The info dialog's neutral button leads to the battery optimization settings list.
        click(R.id.btnInfo)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
