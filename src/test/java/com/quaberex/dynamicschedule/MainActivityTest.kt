package com.quaberex.dynamicschedule

import android.Manifest
import android.view.View
import android.widget.LinearLayout
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startOpensMondayWithEmptyState() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Пн", "Вт", "Ср", "Чт", "Пт"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text })
        assertEquals(0, tabs.selectedTabPosition)
        assertEquals("08:00", activity.findViewById<TextInputEditText>(R.id.etStartTime).text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<LinearLayout>(R.id.emptyState).visibility)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }
}
