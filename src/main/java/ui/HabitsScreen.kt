/*
 * Renders the habits screen from three flows on services.habits: active habits, archived habits,
 * and completed cells stored as "<id>|<date>" string keys. The grid checks those keys directly to
 * draw each cell. doneDates regroups the same keys into per-habit date sets, which feed HabitStats
 * for the week, month, streak and per-colour figures. Every edit goes through services.habits
 * (toggle, moveUp/moveDown, unarchive), and the screen changes only when the flows emit again.
 * Local flags decide which create or edit dialog is open.
 */
package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.Divider
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.data.HabitRepository
import dev.fenvotix.todo.model.Habit
import dev.fenvotix.todo.model.HabitStats
import dev.fenvotix.todo.model.TodoColor

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus

/** Сколько последних дней (строк таблицы) показывает экран привычек. */
private const val HABIT_DAYS = 14
/**
 * Width of the leading date column. The divider below adds one CELL_COL per habit to it, so the
 * rule spans the whole grid.
 */
private val DATE_COL = 72.dp
/**
 * Headers and cells both use this width, so each habit's column stays aligned.
 */
private val CELL_COL = 64.dp

/**
 * Привычки: активные привычки — столбцы таблицы, последние дни — её строки, ячейка
 * отмечается по нажатию. Ниже — цифры недели и месяца, текущая и лучшая серия,
 * разбивка по цвету и архив.
 */
@Composable
fun HabitsScreen(services: AppServices, dark: Boolean) {
    // Until the first emission the list is empty, so the grid and statistics stay hidden.
    val habits by services.habits.active().collectAsState(initial = emptyList())
    val archived by services.habits.archived().collectAsState(initial = emptyList())
    // The same "<id>|<date>" keys the Dashboard reads.
    val cells by services.habits.completedCells().collectAsState(initial = emptySet())
    // today is taken once and kept by remember. A screen that stays composed past midnight keeps
    // the old day range.
    val today = remember { services.time.today() }
    // Index 0 is today and each later index is one day earlier, so the newest row comes first;
    // HABIT_DAYS 14 gives today back to 13 days ago.
    val days = remember(today) { (0 until HABIT_DAYS).map { today.minus(it, DateTimeUnit.DAY) } }
    // Rebuilt only when habits or cells change. The "<id>|" prefix keeps an id "a" from picking up
    // keys of an id "ab". The text after the first bar is parsed as the date, so "a|2025-03-05"
    // lands in habit a's set as March 5.
    val doneDates = remember(habits, cells) {
        habits.associate { h ->
            h.id to cells.filter { it.startsWith("${h.id}|") }
                .mapTo(HashSet()) { LocalDate.parse(it.substringAfter('|')) }
        }
    }

    // creating opens the empty dialog, editing holds the habit whose dialog is open, and refused
    // records the last failed unarchive.
    var creating by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf<Habit?>(null) }
    var refused by remember { mutableStateOf(false) }
    // Once the active count reaches MAX_ACTIVE the button is disabled and its label shows the
    // limit.
    val canAdd = habits.size < HabitRepository.MAX_ACTIVE

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        Text("Привычки", style = MaterialTheme.typography.h5, modifier = Modifier.padding(bottom = 12.dp))
        Button(onClick = { creating = true }, enabled = canAdd) {
            Text(if (canAdd) "Новая привычка" else "Не больше ${HabitRepository.MAX_ACTIVE} привычек")
        }

        if (habits.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            // The header row and the day rows sit in one horizontally scrolled column, so they
            // scroll together and the columns stay under their headers.
            Column(Modifier.horizontalScroll(rememberScrollState())) {
                Row(verticalAlignment = Alignment.Bottom) {
                    // This empty corner above the date column shifts the headers right by DATE_COL
                    // so each one sits over its cells.
                    Spacer(Modifier.width(DATE_COL))
                    // The first habit gets null for onLeft and the last gets null for onRight.
                    // HabitArrow draws null as a blank slot.
                    habits.forEachIndexed { i, h ->
                        HabitHeader(
                            habit = h, dark = dark,
                            onOpen = { editing = h },
                            onLeft = if (i > 0) ({ services.habits.moveUp(h.id) }) else null,
                            onRight = if (i < habits.lastIndex) ({ services.habits.moveDown(h.id) }) else null,
                        )
                    }
                }
                Divider(Modifier.width(DATE_COL + CELL_COL * habits.size))
                days.forEach { day ->
                    val date = day.toString()
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The row label combines the short weekday and the short date. Today's row
                        // is drawn in the primary colour and all other rows are dimmed.
                        Text(
                            "${weekdayShort(day.dayOfWeek)} ${formatRuShort(date)}",
                            modifier = Modifier.width(DATE_COL),
                            style = MaterialTheme.typography.caption,
                            color = if (day == today) MaterialTheme.colors.primary
                                    else MaterialTheme.colors.onBackground.copy(alpha = 0.6f),
                        )
                        habits.forEach { h ->
                            HabitCell(
                                done = cells.contains("${h.id}|$date"),
                                accent = h.color?.toComposeColor(dark) ?: MaterialTheme.colors.primary,
                                label = "${h.title} ${formatRuShort(date)}",
                                onToggle = { services.habits.toggle(h.id, date) },
                            )
                        }
                    }
                }
            }

            SettingsHeading("Статистика")
            habits.forEach { h ->
                val dates = doneDates[h.id].orEmpty()
                Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    HabitDot(h.color, dark)
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(h.title, style = MaterialTheme.typography.body2)
                        // Joins the period figures, the current streak counted up to today and the
                        // best streak into one caption line.
                        Text(
                            habitPeriodText(HabitStats.weekStat(dates, today), HabitStats.monthStat(dates, today)) +
                                " · Серия: ${HabitStats.currentStreak(dates, today)}" +
                                " · Лучшая: ${HabitStats.bestStreak(dates)}",
                            style = MaterialTheme.typography.caption,
                            color = MaterialTheme.colors.onBackground.copy(alpha = 0.6f),
                        )
                    }
                }
            }

            // Habits without a colour have no place in the colour breakdown.
            val colored = habits.filter { it.color != null }
            if (colored.isNotEmpty()) {
                // The !! holds because colored keeps only habits whose colour is set. Each colour
                // is paired with that habit's stat before byColor combines them.
                val week = HabitStats.byColor(colored.map { it.color!! to HabitStats.weekStat(doneDates[it.id].orEmpty(), today) })
                val month = HabitStats.byColor(colored.map { it.color!! to HabitStats.monthStat(doneDates[it.id].orEmpty(), today) })
                SettingsHeading("По цветам")
                // Both lists keep the colours in the same first-seen order.
                week.zip(month).forEach { (w, m) ->
                    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        // w.first is the colour and w.second the week stat, and m.second is the
                        // month stat for the same colour, given the order noted above.
                        HabitDot(w.first, dark)
                        Spacer(Modifier.width(8.dp))
                        Text(habitPeriodText(w.second, m.second), style = MaterialTheme.typography.caption)
                    }
                }
            }
        }

        // The archive section appears whenever archived habits exist, even when there are no
        // active habits.
        if (archived.isNotEmpty()) {
            SettingsHeading("Архив")
            archived.forEach { h ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    HabitDot(h.color, dark)
                    Spacer(Modifier.width(8.dp))
                    Text(h.title, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // unarchive is refused while the table is full.
                    TextButton(onClick = { refused = !services.habits.unarchive(h.id) }) { Text("Вернуть") }
                }
            }
            // unarchive returns true on success, and the negation stores its failure. The message
            // stays until a later unarchive succeeds.
            if (refused) {
                Text(
                    "Не больше ${HabitRepository.MAX_ACTIVE} активных привычек",
                    color = MaterialTheme.colors.error,
                    style = MaterialTheme.typography.caption,
                )
            }
        }
    }

    // Both dialogs render after the Column. onDismiss resets the flag that opened the dialog.
    if (creating) HabitEditDialog(services, null, dark, onDismiss = { creating = false })
    // A null habit means create and a non-null habit means edit that habit.
    editing?.let { h -> HabitEditDialog(services, h, dark, onDismiss = { editing = null }) }
}

/**
 * Both stats come with done, total and a precomputed percent, e.g. "Неделя: 3/7 (42%)".
 */
private fun habitPeriodText(week: HabitStats.PeriodStat, month: HabitStats.PeriodStat): String =
    "Неделя: ${week.done}/${week.total} (${week.percent}%) · Месяц: ${month.done}/${month.total} (${month.percent}%)"

@Composable
private fun HabitDot(color: TodoColor?, dark: Boolean) {
    // When the colour is null the dot is a faint onSurface grey, so uncoloured habits still get a
    // marker.
    Box(
        Modifier
            .size(10.dp)
            .clip(CircleShape)
            .background(color?.toComposeColor(dark) ?: MaterialTheme.colors.onSurface.copy(alpha = 0.2f)),
    )
}

/** Заголовок столбца: цвет, название (открывает редактор) и сдвиг влево/вправо. */
@Composable
private fun HabitHeader(habit: Habit, dark: Boolean, onOpen: () -> Unit, onLeft: (() -> Unit)?, onRight: (() -> Unit)?) {
    // Fixed at CELL_COL so the header matches the cells beneath it.
    Column(Modifier.width(CELL_COL), horizontalAlignment = Alignment.CenterHorizontally) {
        HabitDot(habit.color, dark)
        // Tapping the title opens the editor. Long titles wrap to at most two lines and then end
        // in an ellipsis.
        Text(
            habit.title,
            modifier = Modifier.clickable(onClick = onOpen).padding(horizontal = 2.dp, vertical = 4.dp),
            style = MaterialTheme.typography.caption,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Row {
            // The first column has no left arrow and the last no right one.
            HabitArrow("←", onLeft)
            HabitArrow("→", onRight)
        }
    }
}

@Composable
private fun HabitArrow(glyph: String, onClick: (() -> Unit)?) {
    // The 24dp box is kept even without a handler, so a missing arrow leaves a gap and the other
    // arrow keeps its position.
    Box(Modifier.size(24.dp).then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier), contentAlignment = Alignment.Center) {
        if (onClick != null) Text(glyph, color = MaterialTheme.colors.onBackground.copy(alpha = 0.4f))
    }
}

/** Ячейка таблицы: круг, залитый цветом привычки, когда день отмечен. */
@Composable
private fun HabitCell(done: Boolean, accent: Color, label: String, onToggle: () -> Unit) {
    // toggleable ignores the new value it is given and just calls onToggle, so the repository
    // decides the new state. The semantics label names the habit and date for accessibility
    // services.
    Box(
        Modifier
            .width(CELL_COL)
            .height(36.dp)
            .toggleable(value = done, onValueChange = { onToggle() })
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        HabitMark(done, accent)
    }
}
