package com.zalnevia.flexgo.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Playback issues panel: a surface with a lazy list of issues and a custom scrollbar
// drawn from the list's scroll position.

@Composable
private fun PlaybackIssuesPanel(
  issues: List<FlexGoPlaybackIssue>,
  compactTv: Boolean,
  actions: FlexGoActions
) {
  val listState = rememberLazyListState()
  Box(contentAlignment = Alignment.TopCenter) {
    Surface(
      modifier = Modifier
        .widthIn(max = 520.dp)
        .fillMaxWidth()
        .testTag("playback-issues-panel"),
      shape = RoundedCornerShape(20.dp),
      color = Color(0xFF142C49),
      tonalElevation = 0.dp,
      shadowElevation = 14.dp,
      border = BorderStroke(1.dp, Color.White.copy(alpha = 0.32f))
    ) {
      Box(contentAlignment = Alignment.TopStart) {
        LazyColumn(
          state = listState,
          modifier = Modifier
            .fillMaxWidth()
            .testTag("playback-issues-list"),
          contentPadding = PaddingValues(start = 10.dp, top = 10.dp, end = 20.dp, bottom = 10.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
          items(issues, key = { it.id }) { issue ->
            PlaybackIssueItem(issue, compactTv, actions)
          }
        }
        // The scrollbar is drawn only when the list overflows in either direction.
        if (listState.canScrollBackward || listState.canScrollForward) {
          Canvas(
            modifier = Modifier
              .matchParentSize()
              .testTag("playback-issues-scrollbar")
          ) {
            val layoutInfo = listState.layoutInfo
            val firstVisible = layoutInfo.visibleItemsInfo.firstOrNull()
            val totalItems = layoutInfo.totalItemsCount.coerceAtLeast(1)
            val visibleItems = layoutInfo.visibleItemsInfo.size.toFloat().coerceAtMost(totalItems.toFloat())
            // This subtracts the 12dp top and bottom margins used below.
            val trackHeight = (size.height - 24.dp.toPx()).coerceAtLeast(1f)
            // The thumb height is proportional to visible/total. For example, a 400px track with 5
            // of 50 items visible gives 40px. It is floored at 20dp so it stays visible and capped
            // at the track height.
            val indicatorHeight = (trackHeight * visibleItems / totalItems.toFloat()).coerceAtLeast(20.dp.toPx()).coerceAtMost(trackHeight)
            // Fractional index of the first visible item
            val firstIndex = if (firstVisible == null) {
              0f
            } else {
              // A scrolled item has a negative offset, so this adds the hidden fraction of the
              // first item. For example, index 3 with offset -40 and size 80 gives 3.5.
              firstVisible.index.toFloat() + (-firstVisible.offset.toFloat() / firstVisible.size.coerceAtLeast(1)).coerceIn(0f, 1f)
            }
            val progress = when {
              // Pinning at the ends makes the thumb reach the track ends exactly, even though the
              // item-based estimate is approximate.
              !listState.canScrollForward -> 1f
              !listState.canScrollBackward -> 0f
              else -> {
                // Clamping to at least 1 avoids dividing by zero when every item counts as
                // visible.
                val maxFirst = (totalItems.toFloat() - visibleItems).coerceAtLeast(1f)
                (firstIndex / maxFirst).coerceIn(0f, 1f)
              }
            }
            // The line is drawn inside the 20dp end padding so it never overlaps item content.
            val x = size.width - 8.dp.toPx()
            val top = 12.dp.toPx()
            val bottom = size.height - 12.dp.toPx()
            val indicatorTop = top + (trackHeight - indicatorHeight) * progress
            drawLine(
              color = Color.White.copy(alpha = 0.12f),
              start = Offset(x, top),
              end = Offset(x, bottom),
              strokeWidth = 3.dp.toPx(),
              cap = StrokeCap.Round
            )
            drawLine(
              color = Color.White.copy(alpha = 0.85f),
              start = Offset(x, indicatorTop),
              end = Offset(x, indicatorTop + indicatorHeight),
              strokeWidth = 3.dp.toPx(),
              cap = StrokeCap.Round
            )
          }
        }
      }
    }
  }
}
