package ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/**
 * Рисует набор карточек фиксированной ширины [cardW] строкой (контент FlowRowScope).
 */
@Composable
internal fun FlowRowScope.CardTilesFlowRowContent(
    items: List<Any?>,
    cardW: Dp,
    card: @Composable (Any?, Dp) -> Unit,
) {
    // Every item gets the same width cardW, in list order.
    for (item in items) card(item, cardW)
}
