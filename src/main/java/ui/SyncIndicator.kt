/*
 * Shows sync state as a clickable row, and draws nothing when no server config is set. The status
 * and last-sync time are collected as Compose state, so each new emission recomposes the row. The
 * running and error flags pick the icon, tint and label, and a tap calls requestSync.
 */
package ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import dev.fenvotix.todo.AppServices
import dev.fenvotix.todo.sync.SyncStatus

/**
 * Индикатор синхронизации с сервером: значок + подпись последней синхронизации,
 * во время синка показывает спиннер, при ошибке — сигнал. По нажатию — запрос синка.
 * Ничего не рисует, если сервер не настроен (локальный режим).
 *
 * @param compact компактный режим (только значок, без подписи).
 */
@Composable
fun SyncIndicator(
    services: AppServices,
    compact: Boolean,
    modifier: Modifier = Modifier,
) {
    // Локальный режим: синка нет — индикатор не показываем вовсе.
    if (services.settings.serverConfig() == null) return

    // Collection starts only after the local-mode return, so without a server config neither flow
    // is collected.
    val status by services.sync.status.collectAsState()
    val lastAt by services.sync.lastSyncedAt.collectAsState()

    val running = status is SyncStatus.Running
    val error = status is SyncStatus.Error
    // The one tint colours both the spinner and the label, so an error turns both red.
    val tint = if (error) MaterialTheme.colors.error
               else MaterialTheme.colors.onSurface.copy(alpha = 0.6f)

    // Branch order sets priority: while running, or after an error, the last-sync time is hidden
    // even when it is known.
    val label = when {
        running -> "Синхронизация…"
        error -> "Ошибка синхронизации"
        // The !! is needed because a delegated property cannot be smart-cast after the null check.
        lastAt != null -> "Синхронизировано: ${formatSyncTime(lastAt!!, services.time)}"
        else -> "Ещё не синхронизировалось"
    }

    Row(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .clickable { services.sync.requestSync() }
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner replaces the emoji while running, so the row's width stays roughly the same.
        if (running) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = tint,
                strokeWidth = 2.dp,
            )
        } else {
            Text(if (error) "⚠️" else "🔄", style = MaterialTheme.typography.body2)
        }
        // In compact mode only the icon or spinner remains, and the row can still be tapped.
        if (!compact) {
            Spacer(Modifier.width(8.dp))
            Text(label, color = tint, style = MaterialTheme.typography.caption)
        }
    }
}
