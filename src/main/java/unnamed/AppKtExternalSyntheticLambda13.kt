package unnamed

import androidx.compose.runtime.Composer
import dev.fenvotix.todo.AppServices
import ui.Dest

/**
 * Wraps appLambda13 as a two-argument function. p1 must be a Composer and p2 an Int; anything else
 * throws ClassCastException.
 */
class AppKtExternalSyntheticLambda13(
    @JvmField val services: AppServices,
    @JvmField val flag: Boolean,
    @JvmField val dest: Dest,
    @JvmField val onSelect: (Dest) -> Unit,
    @JvmField val onDismiss: () -> Unit,
    @JvmField val changed: Int
): Function2<Any?, Any?, Any?> {
    override operator fun invoke(p1: Any?, p2: Any?): Any? {
        return appLambda13(
            services,
            flag,
            dest,
            onSelect,
            onDismiss,
            changed,
            p1 as Composer,
            p2 as Int
        )
    }
}
