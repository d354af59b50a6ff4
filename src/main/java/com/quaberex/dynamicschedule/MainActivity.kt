/*
 * Lets the user build a list of lessons and breaks for each tab, save each tab's list and start
 * time in SharedPreferences, and start or stop ScheduleService. Each row view holds its own record
 * in its tag. Saving joins the tags in child order under "scheduleList_<tab>", and loading splits
 * that string and rebuilds the rows through addScheduleItemView. currentDayIndex chooses which
 * keys are read and written, so the outgoing tab is saved before the index changes. Leaving the
 * screen and starting tracking also save the current tab.
 */
package com.quaberex.dynamicschedule

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.app.AlarmManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.chip.Chip
import com.google.android.material.color.DynamicColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * The views found in onCreate and prefs are lateinit, so every helper below must run after
 * onCreate has assigned them.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var scheduleContainer: LinearLayout
    private lateinit var etStartTime: TextInputEditText
    private lateinit var prefs: SharedPreferences
    private lateinit var tabLayout: TabLayout
    private lateinit var emptyState: LinearLayout
    /**
     * Tab position whose rows are in scheduleContainer and the suffix of the keys they are saved
     * under. It starts at 0, so the first load reads "scheduleList_0".
     */
    private var currentDayIndex = 0

    @RequiresApi(Build.VERSION_CODES.S)
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before setContentView, so the inflated layout gets the dynamic color overlay when
        // the device supports it.
        DynamicColors.applyToActivityIfAvailable(this)
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Only the top padding follows the status bar inset, and the app bar's other padding stays
        // as it is.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.appBarLayout)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, systemBars.top, v.paddingRight, v.paddingBottom)
            insets
        }

        val bottomBar = findViewById<View>(R.id.bottomBar)
        // Base paddings are fixed once in pixels, and the listener rebuilds padding from them so
        // repeated inset passes don't stack. Example: at density 2.75, 24dp is 66px and 16dp is
        // 44px, so a 48px navigation bar gives a bottom padding of 92px.
        val initialPaddingLeft = (24 * resources.displayMetrics.density).toInt()
        val initialPaddingRight = (24 * resources.displayMetrics.density).toInt()
        val initialPaddingTop = (16 * resources.displayMetrics.density).toInt()
        val initialPaddingBottom = (16 * resources.displayMetrics.density).toInt()

        ViewCompat.setOnApplyWindowInsetsListener(bottomBar) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(initialPaddingLeft, initialPaddingTop, initialPaddingRight, initialPaddingBottom + systemBars.bottom)
            insets
        }

        // Notification permission needs a runtime request only on API 33 and above. The request
        // does not block, and setup carries on right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }

        scheduleContainer = findViewById(R.id.scheduleContainer)
        etStartTime = findViewById(R.id.etStartTime)
        tabLayout = findViewById(R.id.tabLayout)
        emptyState = findViewById(R.id.emptyState)
        prefs = getSharedPreferences("schedule_prefs", Context.MODE_PRIVATE)
        
        // The global start time is loaded first, then loadScheduleForDay replaces it with the
        // tab's own value when one is stored.
        loadGlobalSettings()
        loadScheduleForDay(currentDayIndex)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Saves before the index changes. Otherwise the old tab's rows would be written
                // under the new tab's key, or lost when loadScheduleForDay clears the container.
                saveScheduleForDay(currentDayIndex)
                // A null tab falls back to the first tab.
                currentDayIndex = tab?.position ?: 0
                loadScheduleForDay(currentDayIndex)
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

        // The type string is the dialog title, the row label and the marker that showAddDialog and
        // addScheduleItemView compare against "Перемена", and it is stored in each record.
        findViewById<Button>(R.id.btnAddLesson).setOnClickListener { showAddDialog("Урок") }
        findViewById<Button>(R.id.btnAddBreak).setOnClickListener { showAddDialog("Перемена") }

        findViewById<Button>(R.id.btnStartTracking).setOnClickListener {
            // On API 31 and above without exact-alarm access, this opens the system setting and
            // returns before anything is saved or started, so the user has to tap again after
            // granting it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
                if (!alarmManager.canScheduleExactAlarms()) {
                    val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                    startActivity(intent)
                    Toast.makeText(this, "Пожалуйста, разрешите точные будильники для работы таймера", Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
            }

            // Settings and the current tab are persisted before the next alarm is scheduled and
            // the service is started.
            saveGlobalSettings()
            saveScheduleForDay(currentDayIndex)
            ScheduleService.scheduleNextAlarm(this)
            // The service is told what to do through the intent action: "START" here and "STOP"
            // for the stop button.
            val serviceIntent = Intent(this, ScheduleService::class.java).apply { action = "START" }
            try { startForegroundService(serviceIntent) } catch (e: Exception) { e.printStackTrace() }
        }

        findViewById<Button>(R.id.btnStopTracking).setOnClickListener {
            val serviceIntent = Intent(this, ScheduleService::class.java).apply { action = "STOP" }
            startForegroundService(serviceIntent)
        }

        findViewById<View>(R.id.btnInfo).setOnClickListener {
            MaterialAlertDialogBuilder(this)
                .setTitle("О приложении")
                .setMessage("Live Расписание отслеживает твои уроки в реальном времени.\n\nЗаполни расписание, нажми «Запустить расписание» и следи за живым таймером прямо в шторке уведомлений.\n\n⚠️ ВАЖНО: чтобы таймер работал сверхточно и не зависал в фоне, необходимо отключить «Оптимизацию батареи» для этого приложения.")
                .setPositiveButton("Понятно", null)
                .setNeutralButton("Батарея") { _, _ ->
                    try { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } 
                    catch (e: Exception) { e.printStackTrace() }
                }.show()
        }
    }

    /**
     * Saving on pause keeps edits made since the last tab switch or button press.
     */
    override fun onPause() { super.onPause(); saveGlobalSettings(); saveScheduleForDay(currentDayIndex) }

    /**
     * The placeholder shows only when the container has no rows, so it must be called after each
     * add, remove or reload.
     */
    private fun updateEmptyState() {
        emptyState.visibility = if (scheduleContainer.childCount == 0) View.VISIBLE else View.GONE
    }

    private fun showAddDialog(type: String) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_add_item, null)
        val etName = dialogView.findViewById<EditText>(R.id.etName)
        val etEmoji = dialogView.findViewById<EditText>(R.id.etEmoji)
        val etClassroom = dialogView.findViewById<EditText>(R.id.etClassroom)
        val tilClassroom = dialogView.findViewById<TextInputLayout>(R.id.tilClassroom)
        val etDuration = dialogView.findViewById<EditText>(R.id.etDuration)

        // Breaks get a fixed, uneditable name, a preset emoji and no classroom field.
        if (type == "Перемена") { 
            etName.setText("Перемена")
            etName.isEnabled = false
            etEmoji.setText("☕")
            tilClassroom.visibility = View.GONE
        }

        MaterialAlertDialogBuilder(this)
            .setTitle("Добавить $type")
            .setView(dialogView)
            .setPositiveButton("Добавить") { _, _ ->
                val name = etName.text.toString()
                // A blank emoji field falls back to the keyword match on the entered name.
                val emojiInput = etEmoji.text.toString().trim()
                val emoji = if (emojiInput.isNotEmpty()) emojiInput else getEmojiForSubject(name)
                val classroom = if (type == "Перемена") "" else etClassroom.text.toString()
                // Empty or non-numeric input becomes 10. For example "45" gives 45, while "" or
                // "abc" gives 10.
                val duration = etDuration.text.toString().toIntOrNull() ?: 10
                addScheduleItemView(name, classroom, duration, type, emoji)
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Inflates one row, fills and colors it, wires its remove and reorder buttons, stores its
     * record in the tag and appends it to the end of the container.
     */
    private fun addScheduleItemView(name: String, classroom: String, duration: Int, type: String, emoji: String) {
        val view = LayoutInflater.from(this).inflate(R.layout.item_schedule, scheduleContainer, false)
        view.findViewById<TextView>(R.id.tvName).text = name
        
        view.findViewById<TextView>(R.id.tvEmoji).text = emoji
        
        val tvClassroom = view.findViewById<TextView>(R.id.tvClassroom)
        // An empty classroom hides the label. For example "12" shows as "Каб. 12".
        if (classroom.isNotEmpty()) {
            tvClassroom.text = "Каб. $classroom"
            tvClassroom.visibility = View.VISIBLE
        } else {
            tvClassroom.visibility = View.GONE
        }

        val chipDuration = view.findViewById<Chip>(R.id.chipDuration)
        val vIndicator = view.findViewById<View>(R.id.vIndicator)
        
        chipDuration.text = "⏱ $duration мин"

        // The indicator color is resolved from the theme: the outline color for breaks and the
        // primary color for everything else.
        if (type == "Перемена") {
            val typedValue = TypedValue()
            theme.resolveAttribute(com.google.android.material.R.attr.colorOutline, typedValue, true)
            vIndicator.setBackgroundColor(typedValue.data)
        } else {
            val typedValue = TypedValue()
            theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, typedValue, true)
            vIndicator.setBackgroundColor(typedValue.data)
        }

        view.findViewById<TextView>(R.id.tvType).text = type

        // Removing saves the tab at once, so the stored list matches what is shown.
        view.findViewById<ImageButton>(R.id.btnRemove).setOnClickListener {
            scheduleContainer.removeView(view)
            updateEmptyState()
            saveScheduleForDay(currentDayIndex)
        }

        view.findViewById<ImageButton>(R.id.btnMoveUp).setOnClickListener {
            // Swaps the row with the previous one by removing it and reinserting it one slot
            // earlier, for example index 2 to 1. The top row is left alone.
            val index = scheduleContainer.indexOfChild(view)
            if (index > 0) {
                scheduleContainer.removeView(view)
                scheduleContainer.addView(view, index - 1)
                saveScheduleForDay(currentDayIndex)
            }
        }

        view.findViewById<ImageButton>(R.id.btnMoveDown).setOnClickListener {
            val index = scheduleContainer.indexOfChild(view)
            // The bottom row is left alone. Any other row is reinserted one slot later.
            if (index < scheduleContainer.childCount - 1) {
                scheduleContainer.removeView(view)
                scheduleContainer.addView(view, index + 1)
                saveScheduleForDay(currentDayIndex)
            }
        }

        // Stored as name|classroom|duration|type|emoji, so the text fields drop the "|" and ";"
        // separators.
        val stripped = { text: String -> text.replace("|", "").replace(";", "") }
        // Duration and type are not stripped. Example: name "Алг;ебра", no classroom, 45 minutes,
        // type "Урок" and emoji "📐" give "Алгебра||45|Урок|📐".
        view.tag = "${stripped(name)}|${stripped(classroom)}|$duration|$type|${stripped(emoji)}"
        scheduleContainer.addView(view)
        updateEmptyState()
    }

    private fun saveGlobalSettings() { prefs.edit().putString("startTime", etStartTime.text.toString()).apply() }
    private fun loadGlobalSettings() { etStartTime.setText(prefs.getString("startTime", "08:00")) }

    private fun saveScheduleForDay(dayIndex: Int) {
        val rawData = mutableListOf<String>()
        // Child order becomes stored order, so moving rows changes the order saved for the tab.
        for (i in 0 until scheduleContainer.childCount) { rawData.add(scheduleContainer.getChildAt(i).tag as String) }
        // Two separate edits, each applied without waiting. The list and the tab's start time are
        // written under keys that end in the same index.
        prefs.edit().putString("scheduleList_$dayIndex", rawData.joinToString(";")).apply()
        prefs.edit().putString("startTime_$dayIndex", etStartTime.text.toString()).apply()
    }

    private fun loadScheduleForDay(dayIndex: Int) {
        // The start time comes from the tab's own value first, then the global value, then
        // "08:00".
        etStartTime.setText(prefs.getString("startTime_$dayIndex", prefs.getString("startTime", "08:00")))
        // Rows are cleared before rebuilding because addScheduleItemView only appends.
        scheduleContainer.removeAllViews()
        val savedList = prefs.getString("scheduleList_$dayIndex", "")
        // A missing or empty string leaves the tab with no rows.
        if (!savedList.isNullOrEmpty()) {
            savedList.split(";").forEach {
                val p = it.split("|")
                // Records with fewer than four fields are skipped. Four-field records, which have
                // no emoji, get one from the name. An empty classroom still counts as a field, so
                // "Перемена||10|Перемена|☕" splits into five parts.
                if (p.size >= 4) {
                    val emoji = if (p.size >= 5) p[4] else getEmojiForSubject(p[0])
                    addScheduleItemView(p[0], p[1], p[2].toInt(), p[3], emoji)
                }
            }
        }
        updateEmptyState()
    }

    /**
     * Case-insensitive substring match where the first hit wins, so order matters. "Физика"
     * matches "физик" before "физ", while "Физкультура" falls through to 🏃. "Английский язык" hits
     * "английск" before "язык". A name with no known keyword gets 📚.
     */
    private fun getEmojiForSubject(subjectName: String): String {
        val name = subjectName.lowercase()

        return when {
            name.contains("алгебра") || name.contains("математ") || name.contains("геометр") -> "📐" 
            
            name.contains("физик") -> "⚡"                         
            name.contains("хими") -> "🧪"                          
            name.contains("биолог") -> "🧬"                        
            name.contains("информатик") || name.contains("программ") || name.contains("комп") -> "💻"         
            
            name.contains("истори") -> "🏛"                        
            name.contains("общество") || name.contains("прав") -> "⚖"             
            name.contains("географи") -> "🌍"             
            
            name.contains("литератур") -> "📖"                     
            name.contains("английск") || name.contains("иностран") -> "🇬🇧" 
            name.contains("русск") || name.contains("язык") -> "🔤"            
            
            name.contains("физ") || name.contains("спорт") -> "🏃"                    
            name.contains("искусств") || name.contains("изо") || name.contains("музык") -> "🎨"  
            
            name.contains("перемена") -> "☕"                       
            name.contains("ожидание") -> "⏳"  

            else -> "📚"               
        }
    }
}
