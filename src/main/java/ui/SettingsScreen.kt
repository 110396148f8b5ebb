/*
 * Builds the settings screen from three independent sections, each holding its own edits in
 * remembered state and storing them only when its button is pressed. The server section saves the
 * address and token through services.settings and then requests a sync. The backup section writes
 * services.backup.export() to a timestamped file in filesDir and lists those files for import,
 * showing a BackupException's message when an import is refused. The summary section validates
 * both HH:MM fields, saves them to NotificationPrefs and then reschedules the alarms with
 * NotificationScheduler.
 */
package ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.data.BackupException
import dev.fenvotix.todo.data.BackupService

import java.io.File

/**
 * Настройки: сервер синхронизации, резервная копия (экспорт в файл в папке приложения и
 * импорт такого файла) и утренняя/вечерняя сводка дня.
 */
@Composable
fun SettingsScreen(services: AppServices, dark: Boolean) {
    // The sections are stacked in a single vertically scrolled column.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text("Настройки", style = MaterialTheme.typography.h5, modifier = Modifier.padding(bottom = 12.dp))
        ServerSettings(services)
        BackupSettings(services)
        SummarySettings()
    }
}

/** A section heading of the Settings and Habits screens. */
@Composable
internal fun SettingsHeading(text: String) = SectionLabel(text, Modifier.padding(top = 16.dp, bottom = 4.dp))

@Composable
private fun ServerSettings(services: AppServices) {
    // serverConfig() is null until both values are set, so the fields start empty then.
    val config = remember { services.settings.serverConfig() }
    // The starting text comes from the config read once. Later changes to the stored values do not
    // refresh these fields while they stay composed.
    var url by remember { mutableStateOf(TextFieldValue(config?.baseUrl ?: "")) }
    var token by remember { mutableStateOf(TextFieldValue(config?.token ?: "")) }
    // saved controls the confirmation text, and any edit to either field clears it.
    var saved by remember { mutableStateOf(false) }

    SettingsHeading("Синхронизация")
    OutlinedTextField(
        value = url, onValueChange = { url = it; saved = false },
        modifier = Modifier.fillMaxWidth().editShortcuts(url) { url = it },
        label = { Text("Адрес сервера") }, singleLine = true,
    )
    OutlinedTextField(
        value = token, onValueChange = { token = it; saved = false },
        modifier = Modifier.fillMaxWidth().editShortcuts(token) { token = it },
        label = { Text("Токен") }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
    )
    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The address and token are stored before the sync request is made.
        Button(onClick = {
            services.settings.save(url.text, token.text)
            services.sync.requestSync()
            saved = true
        }) { Text("Сохранить") }
        if (saved) {
            Spacer(Modifier.width(12.dp))
            Text("Сохранено", style = MaterialTheme.typography.caption)
        }
    }
}

/** Backup files in the app's files folder, newest first (the name carries the export time). */
private fun backupFiles(context: Context): List<File> =
    context.filesDir.listFiles().orEmpty().filter { it.name.startsWith(BackupService.FILE_PREFIX) }
        .sortedByDescending { it.name }

@Composable
private fun BackupSettings(services: AppServices) {
    val context = LocalContext.current
    // The file list is read when the section enters composition and read again only after an
    // export.
    var files by remember { mutableStateOf(backupFiles(context)) }
    var message by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    SettingsHeading("Резервная копия")
    // The name is FILE_PREFIX, a dash and the current millis. With equal digit counts, sorting the
    // names as text sorts them by time, which backupFiles relies on for newest first.
    Button(onClick = {
        val file = File(context.filesDir, "${BackupService.FILE_PREFIX}-${services.time.nowMillis()}.json")
        file.writeText(services.backup.export())
        files = backupFiles(context)
        message = "Сохранено: ${file.name}"
        error = null
    }) { Text("Экспорт") }
    // Each listed file gets its own import button that reads that file.
    files.forEach { f ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(f.name, modifier = Modifier.weight(1f), style = MaterialTheme.typography.caption)
            TextButton(onClick = {
                // A refused file changes nothing; its reason is shown instead.
                try {
                    // Only BackupException is caught. In each branch one of message and error is
                    // set and the other is cleared, so only one line shows.
                    services.backup.import(f.readText())
                    message = "Импортировано: ${f.name}"
                    error = null
                } catch (e: BackupException) {
                    // A null exception message leaves error null, so no error line appears.
                    error = e.message
                    message = null
                }
            }) { Text("Импорт") }
        }
    }
    message?.let { Text(it, style = MaterialTheme.typography.caption) }
    error?.let { Text(it, color = MaterialTheme.colors.error, style = MaterialTheme.typography.caption) }
}

/**
 * Pads both parts to two digits, so 510 gives "08:30".
 */
private fun formatMinutes(minutes: Int): String = "%02d:%02d".format(minutes / 60, minutes % 60)

/** "8:30" or "08:30" to minutes of the day, null for anything else. */
private fun parseMinutes(text: String): Int? {
    // matchEntire on the trimmed text needs the whole input to be H:MM or HH:MM, so "8:5" and
    // "08:30:00" both give null.
    val m = Regex("""(\d{1,2}):(\d{2})""").matchEntire(text.trim()) ?: return null
    val h = m.groupValues[1].toInt()
    val min = m.groupValues[2].toInt()
    // The range check rejects values such as 24:00 and 9:75. "8:30" passes and gives 8 * 60 + 30 =
    // 510.
    return if (h in 0..23 && min in 0..59) h * 60 + min else null
}

@Composable
private fun SummarySettings() {
    // Loaded once when the section enters composition. From then on the fields hold the edits
    // until Save.
    val initial = remember { NotificationPrefs.load() }
    var morningOn by remember { mutableStateOf(initial.morningEnabled) }
    var morningTime by remember { mutableStateOf(TextFieldValue(formatMinutes(initial.morningMinutes))) }
    var eveningOn by remember { mutableStateOf(initial.eveningEnabled) }
    var eveningTime by remember { mutableStateOf(TextFieldValue(formatMinutes(initial.eveningMinutes))) }
    var message by remember { mutableStateOf<String?>(null) }

    SettingsHeading("Сводка дня")
    // Any switch or text change clears the last message, so it never describes stale input.
    SummaryRow("Утренняя сводка", morningOn, { morningOn = it; message = null }, morningTime) { morningTime = it; message = null }
    SummaryRow("Вечерняя сводка", eveningOn, { eveningOn = it; message = null }, eveningTime) { eveningTime = it; message = null }
    Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Both times must parse before anything is stored, so one bad field blocks saving both
        // summaries and their switches.
        Button(onClick = {
            val morning = parseMinutes(morningTime.text)
            val evening = parseMinutes(eveningTime.text)
            if (morning == null || evening == null) {
                message = "Время в формате ЧЧ:ММ"
            } else {
                // Prefs are saved and the alarms are rescheduled from the same settings object. If
                // attach has not run, both calls return without effect.
                val settings = NotificationSettings(morningOn, morning, eveningOn, evening)
                NotificationPrefs.save(settings)
                NotificationScheduler.reschedule(settings)
                message = "Сохранено"
            }
        }) { Text("Сохранить") }
        message?.let {
            Spacer(Modifier.width(12.dp))
            Text(it, style = MaterialTheme.typography.caption)
        }
    }
    Spacer(Modifier.height(16.dp))
}

@Composable
private fun SummaryRow(
    label: String, on: Boolean, onSwitch: (Boolean) -> Unit,
    time: TextFieldValue, onTime: (TextFieldValue) -> Unit,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The whole label area toggles the switch. The Switch itself gets a null onCheckedChange,
        // so it only shows the state and a tap is not handled twice.
        Row(
            Modifier.weight(1f).toggleable(value = on, role = Role.Switch, onValueChange = onSwitch),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Switch(checked = on, onCheckedChange = null)
            Spacer(Modifier.width(8.dp))
            Text(label)
        }
        // The time field has a fixed 110dp width, and the label area to its left takes the rest of
        // the row.
        OutlinedTextField(
            value = time, onValueChange = onTime,
            modifier = Modifier.width(110.dp).editShortcuts(time, onTime),
            label = { Text("Время") }, singleLine = true,
        )
    }
}
