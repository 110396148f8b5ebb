package unnamed

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.BottomNavigation
import androidx.compose.material.BottomNavigationItem
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.model.Project
import dev.fenvotix.todo.model.TodoColor

import ui.ArchiveScreen
import ui.CycleScreen
import ui.DashboardScreen
import ui.Dest
import ui.HabitsScreen
import ui.InboxScreen
import ui.NavIcons
import ui.PlanScreen
import ui.ProjectScreen
import ui.SIDEBAR_WIDTH_DEFAULT
import ui.SIDEBAR_WIDTH_MAX
import ui.SIDEBAR_WIDTH_MIN
import ui.SettingsScreen
import ui.SomedayScreen
import ui.TodayScreen
import ui.toComposeColor

// Divider line colours: hovered, and at rest.
internal val AccentHot = Color(0xFF42A5F5)
internal val Sep = Color(0x1F808080)

internal val SIDEBAR_DEFAULT = SIDEBAR_WIDTH_DEFAULT.dp
internal val SIDEBAR_MIN = SIDEBAR_WIDTH_MIN.dp
internal val SIDEBAR_MAX = SIDEBAR_WIDTH_MAX.dp

// 确认替换正在进行的计时
@Composable
internal fun appConfirmTitle() {
    Text("替换当前计时？")
}

@Composable
internal fun appConfirmText() {
    Text("已有计时正在进行，开始新的计时会将其重置。")
}

/** The screen of [dest]; navigating from it also ends a pending new project. */
@Composable
internal fun ContentPanel(
    dest: Dest,
    services: AppServices,
    newProject: MutableState<Boolean>,
    modifier: Modifier,
    onSelect: (Dest) -> Unit
) {
    val go: (Dest) -> Unit = { onSelect(it); newProject.value = false }
    Box(modifier.fillMaxSize().padding(16.dp)) {
        MainContent(services, !MaterialTheme.colors.isLight, dest, go) { go(Dest.Today) }
    }
}

/** Routes [dest] to its screen. Dest.PROJECT shows nothing while the new-project dialog is open. */
@Composable
internal fun MainContent(
    services: AppServices,
    dark: Boolean,
    dest: Dest,
    onSelect: (Dest) -> Unit,
    onShowFull: () -> Unit
) {
    when (dest) {
        Dest.Dashboard -> DashboardScreen(services, dark, onSelect)
        Dest.Today -> TodayScreen(services, dark)
        Dest.Inbox -> InboxScreen(services, dark)
        Dest.Plan -> PlanScreen(services, dark)
        Dest.Someday -> SomedayScreen(services, dark)
        Dest.Archive -> ArchiveScreen(services, dark)
        Dest.Cycle -> CycleScreen(services, dark)
        Dest.Habits -> HabitsScreen(services, dark)
        Dest.Settings -> SettingsScreen(services, dark)
        Dest.PROJECT -> {}
        // A deleted project leaves for the Dashboard.
        is Dest.Project -> ProjectScreen(services, dest.id, dark) { onSelect(Dest.Dashboard) }
    }
}

/** Narrow window: the screen above the bottom bar. */
@Composable
internal fun NarrowLayout(
    services: AppServices,
    dark: Boolean,
    dest: Dest,
    projects: Map<String, Project>,
    onSelect: (Dest) -> Unit,
    onNewProject: () -> Unit,
    onShowFull: () -> Unit
) {
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).fillMaxSize().padding(16.dp)) {
            MainContent(services, dark, dest, onSelect, onShowFull)
        }
        BottomNav(dest = dest, onSelect = onSelect, dark = dark)
    }
}

/** Нижняя панель узкого окна: пункты сайдбара без проектов; подпись только у выбранного. */
@Composable
internal fun BottomNav(dest: Dest, onSelect: (Dest) -> Unit, dark: Boolean) {
    BottomNavigation(backgroundColor = MaterialTheme.colors.surface) {
        listOf(
            Triple(Dest.Dashboard, "Дашборд", NavIcons.dashboard),
            Triple(Dest.Today, "Сегодня", NavIcons.today),
            Triple(Dest.Inbox, "Входящие", NavIcons.inbox),
            Triple(Dest.Plan, "Планы", NavIcons.plan),
            Triple(Dest.Someday, "Когда-нибудь", NavIcons.someday),
            Triple(Dest.Archive, "Архив", NavIcons.archive),
            Triple(Dest.Cycle, "12 недель", NavIcons.cycle),
            Triple(Dest.Habits, "Привычки", NavIcons.habits),
            Triple(Dest.Settings, "Настройки", NavIcons.settings),
        ).forEach { (d, label, icon) ->
            BottomNavigationItem(
                selected = dest == d,
                onClick = { onSelect(d) },
                icon = { Icon(icon, contentDescription = label) },
                label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                alwaysShowLabel = false,
                selectedContentColor = TodoColor.BLUE.toComposeColor(dark),
                unselectedContentColor = MaterialTheme.colors.onSurface.copy(alpha = 0.6f)
            )
        }
    }
}
