/*
 * Renders the app's left navigation column: a scrollable list of fixed destinations and active
 * projects, then a pinned footer with cycle, habits, sync status, settings and a theme switch.
 * Sidebar collects four flows from AppServices and uses only their list sizes as badge counts.
 * Every row goes through Item, which highlights the row whose destination equals the current dest
 * and reports clicks through onSelect. The caller owns dest, so the highlight moves only when it
 * recomposes this composable with a new value after onSelect.
 */
package ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.model.TodoColor

@Composable
fun Sidebar(
    services: AppServices,
    dest: Dest,
    dark: Boolean,
    onSelect: (Dest) -> Unit,
    onNewProject: () -> Unit,
    modifier: Modifier = Modifier.width(SIDEBAR_WIDTH_DEFAULT.dp),
) {
    // Each flow starts as an empty list, so the badges stay hidden until the first emission. After
    // that only the size matters: three inbox tasks show "3".
    val inboxCount by services.tasks.inbox().collectAsState(initial = emptyList())
    val todayCount by services.today.todayList().collectAsState(initial = emptyList())
    val habitCount by services.habits.active().collectAsState(initial = emptyList())
    val projects by services.projects.active().collectAsState(initial = emptyList())

    Column(
        modifier = modifier
            .fillMaxHeight()
            .background(MaterialTheme.colors.onSurface.copy(alpha = 0.04f))
            .padding(horizontal = 8.dp, vertical = 12.dp),
    ) {
        // Прокручиваемый основной список; пункты ниже него закреплены.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // Selection is plain equality with dest. Rows given no count never show a badge.
            Item("Дашборд", dest == Dest.Dashboard, leadingIcon = NavIcons.dashboard) { onSelect(Dest.Dashboard) }
            Item("Сегодня", dest == Dest.Today, count = todayCount.size, leadingIcon = NavIcons.today) { onSelect(Dest.Today) }
            Item("Входящие", dest == Dest.Inbox, count = inboxCount.size, leadingIcon = NavIcons.inbox) { onSelect(Dest.Inbox) }
            Item("Планы", dest == Dest.Plan, leadingIcon = NavIcons.plan) { onSelect(Dest.Plan) }
            Item("Когда-нибудь", dest == Dest.Someday, leadingIcon = NavIcons.someday) { onSelect(Dest.Someday) }
            Item("Архив", dest == Dest.Archive, leadingIcon = NavIcons.archive) { onSelect(Dest.Archive) }

            SectionHeader("Мои проекты")
            // Highlighting a project depends on Dest.Project being equal for the same id. The
            // project's color becomes a dot, and dark is passed through to pick its shade.
            projects.forEach { p ->
                Item(p.title, dest == Dest.Project(p.id), leadingColor = p.color, dark = dark) {
                    onSelect(Dest.Project(p.id))
                }
            }
            // This row is never selected and calls onNewProject instead of onSelect, so clicking
            // it does not change dest by itself.
            Item("Новый проект", false, leadingIcon = NavIcons.add, dimmed = true, onClick = onNewProject)
        }

        // Everything from the divider down sits outside the weighted scroll column, so it stays
        // visible however many projects push the list past the screen height.
        Divider(Modifier.padding(vertical = 6.dp))
        Item("12 недель", dest == Dest.Cycle, leadingIcon = NavIcons.cycle) { onSelect(Dest.Cycle) }
        Item("Привычки", dest == Dest.Habits, count = habitCount.size, leadingIcon = NavIcons.habits) { onSelect(Dest.Habits) }
        // SyncIndicator takes the full row width and is always given false as its second argument
        // here.
        SyncIndicator(services, false, Modifier.fillMaxWidth())
        Item("Настройки", dest == Dest.Settings, leadingIcon = NavIcons.settings) { onSelect(Dest.Settings) }
        ThemeToggle()
    }
}

/** Переключатель темы в подвале сайдбара: system -> light -> dark -> system. Показывает
 *  текущий режим. */
@Composable
private fun ThemeToggle() {
    val theme = LocalTheme.current
    // The glyph and label describe the mode in effect now, not the one a click will switch to.
    val (glyph, label) = when (theme.mode) {
        ThemeMode.SYSTEM -> "◐" to "Тема: система"
        ThemeMode.LIGHT -> "☀" to "Тема: светлая"
        ThemeMode.DARK -> "☾" to "Тема: тёмная"
    }
    // A click applies next, so from DARK the mode goes to SYSTEM. Both whens are expressions and
    // must cover every ThemeMode value, so a new mode must be handled here before this compiles.
    val next = when (theme.mode) {
        ThemeMode.SYSTEM -> ThemeMode.LIGHT
        ThemeMode.LIGHT -> ThemeMode.DARK
        ThemeMode.DARK -> ThemeMode.SYSTEM
    }
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .clickable { theme.set(next) }
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(glyph, Modifier.padding(end = 8.dp))
        Text(label, color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f))
    }
}

@Composable
private fun SectionHeader(text: String) {
    // The text is uppercased when drawn, so callers pass normal-case strings.
    Text(
        text.uppercase(),
        modifier = Modifier.padding(start = 8.dp, top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.overline,
        color = MaterialTheme.colors.onSurface.copy(alpha = 0.5f),
    )
}

/**
 * Draws one clickable, rounded row with an optional leading marker, a label and an optional count
 * badge on the right.
 */
@Composable
private fun Item(
    label: String,
    selected: Boolean,
    count: Int? = null,
    leadingColor: TodoColor? = null,
    leadingIcon: ImageVector? = null,
    dark: Boolean = false,
    dimmed: Boolean = false,
    onClick: () -> Unit,
) {
    // A dimmed row uses half-alpha content color for both its icon and its label.
    val contentColor = if (dimmed) MaterialTheme.colors.onSurface.copy(alpha = 0.5f)
    else MaterialTheme.colors.onSurface
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .background(if (selected) MaterialTheme.colors.primary.copy(alpha = 0.15f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon takes precedence: if both an icon and a color are given, only the icon is
        // drawn. With neither, the label starts flush at the padding.
        if (leadingIcon != null) {
            Icon(leadingIcon, contentDescription = null, modifier = Modifier.size(18.dp), tint = contentColor)
            Spacer(Modifier.width(10.dp))
        } else if (leadingColor != null) {
            // The dot's color comes from leadingColor.toComposeColor(dark), so the same project
            // color can render differently between themes.
            Box(Modifier.size(10.dp).clip(CircleShape).background(leadingColor.toComposeColor(dark)))
            Spacer(Modifier.width(8.dp))
        }
        // weight(1f) makes the label take the remaining width, which pushes the count badge to the
        // right edge.
        Text(
            label,
            Modifier.weight(1f),
            color = contentColor,
            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
        )
        // A null or zero count hides the badge, so an empty inbox shows nothing rather than "0".
        if (count != null && count > 0) {
            Text(
                count.toString(),
                color = MaterialTheme.colors.onSurface.copy(alpha = 0.5f),
                style = MaterialTheme.typography.caption,
            )
        }
    }
}
