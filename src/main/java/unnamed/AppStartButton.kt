/*
 * Shows a start text button that launches a pomodoro for the given id, then closes the
 * confirmation and opens the full-screen focus view.
 */
package unnamed

import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dev.fenvotix.todo.AppServices

@Composable
internal fun AppStartButton(
    services: AppServices,
    id: String,
    confirmStart: MutableState<String?>,
    minimized: MutableState<Boolean>
) {

                                                                    // The click lambda is remembered per services and
                                                                    // id, so a new id rebuilds it with the right target.
                                                                    TextButton(
                                                                        onClick = remember(services, id) {
                                                                            {
                                                                                // Starting comes first; the two writes after it hide
                                                                                // the confirmation and clear minimized, so
                                                                                // AppContent shows FocusScreen.
                                                                                services.pomodoro.start(id, true)
                                                                                confirmStart.value = null
                                                                                minimized.value = false  // 启动即进全屏专注
                                                                            }
                                                                        }
                                                                    ) { Text("开始") }
}
