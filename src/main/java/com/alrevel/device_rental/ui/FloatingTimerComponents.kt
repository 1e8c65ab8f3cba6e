/*
 * Draws a semi-transparent dark rounded pill that shows either a status text or a seconds count as
 * clock time. Every dimension is scaled from the single size value, and formatTime is used
 * whenever statusText is null.
 */
package com.alrevel.device_rental.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

@Composable
fun FloatingTimerContent(timeLeft: Int, size: Int, statusText: String? = null) {
    // 根据传入的尺寸计算动态尺寸
    val width = (size * 1.8).dp
    val height = size.dp
    // Integer division means size 40 gives a 72dp by 40dp box with a 10dp corner radius, 4dp
    // padding and about 18.2sp text.
    val cornerRadius = (size / 4).dp
    val fontSize = (size / 2.2).sp
    val padding = (size / 10).dp // 内边距随尺寸自适应

    Box(
        modifier = Modifier
            .width(width)         // 使用动态宽度
            .height(height)       // 使用动态高度
            .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(cornerRadius))
            .padding(horizontal = padding), // 水平内边距
        contentAlignment = Alignment.Center
    ) {
        // 区分数字模式和文字模式
        val displayText = statusText ?: formatTime(timeLeft)

        // The text stays on one unwrapped line with visible overflow, so a long status text draws
        // past the box edges.
        Text(
            text = displayText,
            color = Color.White,
            fontSize = fontSize,        // 使用动态字号
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Visible,
            softWrap = false,
            maxLines = 1
        )
    }
}

fun formatTime(seconds: Int): String {
    // For example, 3725 seconds gives 01:02:05, while 125 seconds gives 02:05.
    val h = seconds / 3600
    val m = (seconds % 3600) / 60
    val s = seconds % 60
    // Hours appear only when nonzero; Locale.US keeps the digits ASCII.
    return if (h > 0) String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
    else String.format(Locale.US, "%02d:%02d", m, s)
}
