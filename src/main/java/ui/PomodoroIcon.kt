/*
 * Draws a small tomato glyph on a Canvas and places it after text. TomatoIcon paints a red circle
 * low in its box and a green five-point star above it, with starPath building the star polygon.
 * PomodoroLabel lays out Text, a 3dp gap and the icon in a row, all vertically centered.
 */
package ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// 番茄色系——身体红色 + 绿色花萼星瓣。
private val TomatoBody = Color(0xFFE0503A)
private val TomatoLeaf = Color(0xFF5AA02C)

/**
 * 番茄钟图标：红色圆形果身 + 顶部绿色星形花萼。
 */
@Composable
fun TomatoIcon(modifier: Modifier = Modifier, size: Dp = 12.dp) {
    Canvas(modifier.size(size)) {
        // Sizes come from the shorter side so both shapes fit a non-square box. For a 12×12
        // canvas, the body has radius 4.8 centered at y 7.2, so it reaches the bottom edge, and
        // the star sits at y 3.6 with outer radius 2.88.
        val s = this.size.minDimension
        val cx = this.size.width / 2f

        // 番茄：大圆体 → 顶部绿萼。
        drawCircle(
            color = TomatoBody,
            radius = s * 0.4f,
            center = Offset(cx, this.size.height * 0.6f),
        )
        drawPath(
            path = starPath(
                center = Offset(cx, this.size.height * 0.3f),
                outer = 0.24f * s,
                inner = 0.1f * s,
                points = 5,
            ),
            color = TomatoLeaf,
        )
    }
}

/**
 * 「14:35 🍅」样式：文本 + 番茄图标。
 */
@Composable
fun PomodoroLabel(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.caption,
    color: Color = LocalContentColor.current,
    iconSize: Dp = 12.dp,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = text, style = style, color = color)
        Spacer(Modifier.width(3.dp))
        TomatoIcon(size = iconSize)
    }
}

// 星形路径：从正上方开始，外/内半径交替，共 points * 2 个顶点。
private fun starPath(
    center: Offset,
    outer: Float,
    inner: Float,
    points: Int,
): Path {
    val path = Path()
    val step = (PI / points).toFloat()
    // Starting at -π/2 puts the first outer vertex straight up, since canvas y grows downward.
    // With 5 points the step is 36°, so the 10 vertices span the full circle.
    var angle = (-PI / 2).toFloat()
    repeat(points * 2) { i ->
        val r = if (i % 2 == 0) outer else inner
        val x = center.x + cos(angle) * r
        val y = center.y + sin(angle) * r
        // The first vertex starts the subpath, and close then joins the last inner vertex back to
        // it.
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        angle += step
    }
    path.close()
    return path
}
