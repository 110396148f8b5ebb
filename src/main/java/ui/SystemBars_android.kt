package ui

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Выставляем цвет иконок в строке состояния и в панели навигации
 * под текущую тему через WindowInsetsControllerCompat.
 */
@Composable
fun ApplySystemBarAppearance(dark: Boolean) {
    val view = LocalView.current
    if (view.isInEditMode) return  // в превью окно недоступно — просто пропускаем
    // SideEffect runs after every successful composition, so the icons follow each change of dark.
    SideEffect {
        // A context that is not directly an Activity yields null here, and the bars are left
        // unchanged.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        val controller = WindowCompat.getInsetsController(window, view)
        // Значки СВЕТЛЫЕ на тёмном фоне, ТЁМНЫЕ на светлом. isAppearanceLightStatusBars =
        // «значки тёмные», поэтому инвертируем.
        controller.isAppearanceLightStatusBars = !dark
        controller.isAppearanceLightNavigationBars = !dark
    }
}
