/*
 * Shows a cancel text button that clears the shared pending start id, closing the start
 * confirmation.
 */
package unnamed

import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun AppCancelButton(confirmStart: MutableState<String?>) {

                                                                    // Clearing the id to null undoes the same state that
                                                                    // AppStartButton also resets after starting.
                                                                    TextButton(
                                                                        onClick = remember { { confirmStart.value = null } }
                                                                    ) { Text("取消") }
}
