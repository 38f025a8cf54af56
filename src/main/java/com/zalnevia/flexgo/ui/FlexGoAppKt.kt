/*
 * Draws the casting playback screen and a hand-drawn icon set with Jetpack Compose.
 * PlaybackScreenContent reads a FlexGoSnapshot plus the caller's flags (stopping, stopRequested,
 * cancelStarted, screenViewed, showControls) to pick its layers: a preview card with a fading
 * cover, a full-screen tap target, a status row with a stop or cancel button, and a top column of
 * source-specific buttons and banners. User choices leave through FlexGoActions callbacks, and
 * taps raise a shared counter through revealPlayback. FlexGoIcon sends each glyph to
 * drawIconGlyph, which scales a 24-unit grid to the canvas through the drawIconBox and
 * drawIconLine helpers.
 */
package com.zalnevia.flexgo.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

// Overflow menu with the orientation choices; shown only for a live source.
@Composable
private fun OptionsMenu(snapshot: FlexGoSnapshot, actions: FlexGoActions) {
    // Returning before remember means the open flag leaves composition with a non-live source, so
    // switching back to LIVE starts with the menu closed.
    if (snapshot.sourceKind != "LIVE") return
    val moreLabel = flexGoText("more")
    var open by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // The menu cannot be opened while snapshot.busy is true.
        IconButton(onClick = { open = true }, enabled = !snapshot.busy) {
            FlexGoIcon(
                kind = "more",
                color = FlexGoColors.ink,
                modifier = Modifier
                    .size(22.dp)
                    .semantics { contentDescription = moreLabel },
            )
        }
        // Placing the menu in the same Box as the button anchors it to the button's position.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            shape = RoundedCornerShape(16.dp),
        ) {
            val canChangePhoneOrientation = snapshot.sourceKind == "LIVE"
            if (canChangePhoneOrientation) {
                // The current orientation gets two spaces and a check mark after its label. For
                // example, orientation "landscape" marks only the first item, and any other value
                // marks neither. Each item closes the menu before calling onOrientation.
                DropdownMenuItem(
                    text = {
                        val selected = snapshot.orientation == "landscape"
                        Text(if (selected) "${flexGoText("landscape")}  ✓" else flexGoText("landscape"))
                    },
                    onClick = { open = false; actions.onOrientation("landscape") },
                )
                DropdownMenuItem(
                    text = {
                        val selected = snapshot.orientation == "portrait"
                        Text(if (selected) "${flexGoText("portrait")}  ✓" else flexGoText("portrait"))
                    },
                    onClick = { open = false; actions.onOrientation("portrait") },
                )
            }
        }
    }
}

/**
 * Composes four layers inside a BoxWithConstraints, in this order: the preview area (only when the
 * screen is not viewed and controls are shown), a full-screen tap target (only when viewed), the
 * status and stop column, and a top column raised by zIndex. The caller owns revealState,
 * menuOpenState and castAlphaState. That lets the tap counter and the video-mode menu's open flag
 * outlive this call. castAlphaState is read inside a graphicsLayer block, so a change in its value
 * redraws the layer without recomposing the text.
 */
@Composable internal fun BoxWithConstraintsScope.PlaybackScreenContent(
  screenViewed: Boolean,
  showControls: Boolean,
  description: String,
  stopping: Boolean,
  revealState: MutableIntState,
  snapshot: FlexGoSnapshot,
  menuAvailable: Boolean,
  cancelStarted: Boolean,
  extraContent: @Composable () -> Unit,
  posterBitmap: ImageBitmap?,
  castAlphaState: State<Float>,
  modifier: Modifier,
  stopRequested: Boolean,
  buttonColor: Color,
  actions: FlexGoActions,
  stroke: BorderStroke,
  textModifier: Modifier,
  replayDescription: String,
  menuOpenState: MutableState<Boolean>
) {
  // Caps the top banner column at 30% of the available height. For example, maxHeight 800dp gives
  // 240dp. The issues panel below has a non-filling weight, so it shrinks to fit whatever space is
  // left.
  val expandedHeight = maxHeight * .30f
  if (!screenViewed && showControls) {
    Box(
      Modifier
        .fillMaxSize()
        .padding(start = 24.dp, top = 72.dp, end = 24.dp, bottom = 230.dp)
        .semantics(mergeDescendants = false) { contentDescription = description }
        .clickable { revealPlayback(stopping, revealState) },
      contentAlignment = Alignment.Center
    ) {
      PlaybackSourceCard(snapshot)
      // extraContent is drawn over the card only when the menu is available and no start
      // cancellation is underway.
      if (menuAvailable && !cancelStarted) extraContent()
      // When hideFirstFrame is true, the cover is fully opaque whatever the animation value is.
      val hideFirstFrame = stopping || !menuAvailable
      val localPreviewReady = !cancelStarted && snapshot.previewReady
      // The cover fades from 1 to 0 over 200 ms once the preview is ready. It animates back to 1
      // if cancellation starts or readiness drops.
      val previewCover by animateFloatAsState(
        if (localPreviewReady) 0f else 1f,
        tween(200),
        label = "local-first-frame"
      )
      // The cover leaves composition only after its fade reaches 0 and hideFirstFrame is false.
      // Halfway through the fade it is drawn at alpha 0.5.
      if (hideFirstFrame || previewCover > 0f) {
        Box(
          Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = if (hideFirstFrame) 1f else previewCover }
            .background(Color(0xff0b1b32))
            .clearAndSetSemantics { },
          contentAlignment = Alignment.Center
        ) {
          // Uses the poster bitmap when the caller has one. Otherwise a second PlaybackSourceCard
          // is drawn on the cover.
          posterBitmap?.let {
            Image(
              it,
              null,
              Modifier.fillMaxSize().testTag("casting-poster"),
              contentScale = ContentScale.Fit
            )
          } ?: PlaybackSourceCard(snapshot)
        }
      }
    }
  }
  // While the screen is being viewed, the whole area is a bare tap target with the same
  // description and the same reveal behaviour.
  if (screenViewed) {
    Box(
      Modifier
        .fillMaxSize()
        .semantics(mergeDescendants = false) { contentDescription = description }
        .clickable { revealPlayback(stopping, revealState) }
    )
  }
  Column(
    Modifier
      .align(if (screenViewed && showControls) Alignment.Center else Alignment.BottomCenter)
      .fillMaxWidth()
      .padding(
        start = 24.dp,
        end = 24.dp,
        bottom = when {
          !showControls -> 8.dp
          screenViewed -> 0.dp
          else -> 88.dp
        }
      ),
    horizontalAlignment = Alignment.CenterHorizontally,
    verticalArrangement = Arrangement.spacedBy(18.dp)
  ) {
    if (screenViewed && showControls) {
      FlexGoIcon("cast", Color(0xff557794), Modifier.size(44.dp))
      // When nothing is playing, the text stays visible but its semantics are cleared, so screen
      // readers skip it.
      Text(
        flexGoText("screen_is_being_viewed"),
        Modifier
          .widthIn(max = 440.dp)
          .graphicsLayer { alpha = castAlphaState.value }
          .then(if (snapshot.playing) Modifier else Modifier.clearAndSetSemantics { }),
        color = FlexGoColors.ink,
        fontSize = 20.sp,
        textAlign = TextAlign.Center
      )
    }
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // A spinner replaces the status dot only while a start is being cancelled and no stop is in
      // progress. Otherwise the dot is green only while playing and not stopping.
      if (cancelStarted && !stopping && !stopRequested) {
        StopProgress(Color.White, "preparing")
      } else {
        Box(
          Modifier
            .size(6.dp)
            .clip(CircleShape)
            .background(if (snapshot.playing && !stopping) Color(0xff61e3bf) else Color.White.copy(alpha = .4f))
        )
      }
      Text(
        flexGoText(
          if (!stopping && !stopRequested) {
            // A stop in progress overrides every other label. Then playing wins over paused. For
            // example, playing false, paused true and not stopping gives "paused"; neither flag
            // gives "preparing".
            if (snapshot.playing) "casting" else if (snapshot.playbackPaused) "paused" else "preparing"
          } else "stopping"
        ),
        color = if (!screenViewed && showControls) Color.White.copy(alpha = .8f) else Color(0xff3b586f),
        fontSize = 13.sp
      )
    }
    if (showControls) {
      TextButton(
        {
          // One button covers two roles: it cancels the start while cancelStarted is true and
          // stops playback otherwise.
          if (cancelStarted) actions.onCancelStart() else actions.onStop()
        },
        modifier
          .widthIn(140.dp, 260.dp)
          .heightIn(min = 52.dp)
          .testTag("casting-stop"),
        enabled = (!snapshot.busy || cancelStarted) && !stopping && !stopRequested,
        shape = RoundedCornerShape(26.dp),
        colors = ButtonDefaults.textButtonColors(
          containerColor = buttonColor,
          contentColor = Color.White,
          disabledContainerColor = buttonColor,
          disabledContentColor = Color.White
        ),
        border = stroke,
        contentPadding = PaddingValues(28.dp, 12.dp)
      ) {
        // A spinner and gap come before the label only during a stop.
        if (stopping || stopRequested) {
          StopProgress(Color.White)
          Spacer(Modifier.width(8.dp))
        }
        Text(
          flexGoText(if (!stopping && !stopRequested) (if (cancelStarted) "cancel_start" else "stop") else "stopping"),
          textModifier,
          fontSize = 16.sp,
          textAlign = TextAlign.Center,
          maxLines = 2
        )
      }
    }
  }
  Column(
    Modifier
      .align(Alignment.TopCenter)
      .zIndex(10f)
      .fillMaxWidth()
  ) {
    // Only VIDEO sources get the replay and loop/once controls, aligned to the end edge.
    if (snapshot.sourceKind == "VIDEO") {
      Row(
        Modifier
          .align(Alignment.End)
          .padding(20.dp)
          .testTag("video-playback-actions"),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
      ) {
        IconButton(
          actions::onReplay,
          modifier
            .testTag("video-replay")
            .background(buttonColor, CircleShape)
            .border(stroke, CircleShape),
          enabled = !snapshot.busy && !stopping
        ) {
          FlexGoIcon(
            "replay",
            Color.White.copy(alpha = if (!snapshot.busy && !stopping) 1f else .45f),
            textModifier
              .size(23.dp)
              .semantics { contentDescription = replayDescription }
          )
        }
        Box {
          TextButton(
            { menuOpenState.value = true },
            modifier.testTag("video-mode"),
            enabled = !snapshot.busy && !stopping,
            colors = ButtonDefaults.textButtonColors(
              containerColor = buttonColor,
              contentColor = Color.White
            ),
            border = stroke
          ) {
            Text(
              flexGoText(if (snapshot.videoMode != "once") "loop" else "once"),
              textModifier,
              fontSize = 13.sp
            )
          }
          // When menuAvailable is false, the mode button still sets menuOpenState, but no menu is
          // composed to show it.
          if (menuAvailable) {
            DropdownMenu(
              menuOpenState.value,
              { menuOpenState.value = false },
              shape = RoundedCornerShape(15.dp)
            ) {
              // PlaybackModeMenuItems receives a setter for the shared open flag.
              PlaybackModeMenuItems(actions, snapshot) { menuOpenState.value = it }
            }
          }
        }
      }
    }
    // A live source offers its orientation choice in the same corner.
    if (snapshot.sourceKind == "LIVE") {
      // Sits in the same end corner that video sources use for their actions.
      Box(Modifier.align(Alignment.End).padding(20.dp)) { OptionsMenu(snapshot, actions) }
    }
    Column(
      Modifier
        .fillMaxWidth()
        .heightIn(max = expandedHeight)
        .padding(horizontal = 16.dp, vertical = 12.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
      // Keeps the last non-blank name so the banner text stays while it animates out.
      var departureName by remember { mutableStateOf(snapshot.departureName) }
      // This assignment runs on each recomposition. departureName follows every non-blank value,
      // but the remembered initial value comes from the first snapshot even if that was blank.
      if (snapshot.departureName.isNotBlank()) departureName = snapshot.departureName
      AnimatedVisibility(
        snapshot.departureName.isNotBlank(),
        enter = fadeIn(tween(180)) + slideInVertically(tween(220)) { -it },
        exit = fadeOut(tween(160)) + slideOutVertically(tween(220)) { -it }
      ) {
        Surface(
          Modifier
            .widthIn(max = 520.dp)
            .fillMaxWidth()
            .testTag("receiver-departure"),
          shape = RoundedCornerShape(14.dp),
          color = Color(0xf0223b59),
          shadowElevation = 8.dp,
          border = BorderStroke(1.dp, Color.White.copy(alpha = .32f))
        ) {
          Text(
            flexGoText("device_left", FlexGoStrings.isolate(departureName)),
            Modifier.padding(14.dp),
            color = Color.White,
            fontSize = 14.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
          )
        }
      }
      // weight(1f, false) lets the issues panel take only the height left under expandedHeight
      // rather than forcing it. Its slide moves one fifth of its own height.
      AnimatedVisibility(
        snapshot.playbackIssues.isNotEmpty(),
        Modifier.fillMaxWidth().weight(1f, false),
        enter = fadeIn(tween(180)) + slideInVertically(tween(180)) { -it / 5 },
        exit = fadeOut(tween(140)) + slideOutVertically(tween(140)) { -it / 5 }
      ) {
        PlaybackIssuesPanel(snapshot.playbackIssues, stopping, actions)
      }
      AnimatedVisibility(
        snapshot.wifiAdvice && !stopping && snapshot.playbackIssues.isEmpty(),
        enter = fadeIn(tween(180)),
        exit = fadeOut(tween(160))
      ) {
        // The 520dp cap stops the advice banner from stretching across wide screens.
        Surface(
          color = Color(0xF0223B59),
          shape = RoundedCornerShape(14.dp),
          modifier = Modifier.widthIn(max = 520.dp),
        ) {
          Text(
            flexGoText("wifi_stall_advice"),
            color = Color.White,
            fontSize = 14.sp,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
          )
        }
      }
      // The plain error text appears only when there are no playback issues, so the issues panel
      // takes priority over it.
      if (snapshot.playbackIssues.isEmpty() && snapshot.error.isNotBlank()) {
        Surface(
          Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(12.dp),
          color = Color(0xff40252b)
        ) {
          Text(
            snapshot.error,
            Modifier.padding(14.dp),
            color = Color.White,
            fontSize = 13.sp
          )
        }
      }
    }
  }
}

// A tap on the playback area asks the controls to pulse, unless playback is stopping.
private fun revealPlayback(stopping: Boolean, revealState: MutableIntState) {
  // A counter is used rather than a flag, so every tap produces a new value, for example 3 then 4,
  // even when taps repeat. While stopping, taps change nothing.
  if (!stopping) revealState.intValue += 1
}

/**
 * A header row with a back button, a title that fills the width left over through weight(1f), and
 * an optional trailing slot that defaults to empty.
 */
@Composable
internal fun PageHeader(title: String, onBack: () -> Unit, content: @Composable () -> Unit = {}) {
    // The label is resolved here in the composable body and then captured by the non-composable
    // semantics block.
    val backLabel = flexGoText("back")
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        IconButton(onClick = onBack) {
            FlexGoIcon(
                "back",
                FlexGoColors.ink,
                Modifier.size(23.dp).semantics { contentDescription = backLabel },
            )
        }
        Text(
            title,
            Modifier.padding(start = 6.dp).weight(1f),
            color = FlexGoColors.ink,
            fontSize = 21.sp,
            fontWeight = FontWeight.SemiBold,
        )
        content()
    }
}

/**
 * Any kind other than VIDEO or IMAGE, including LIVE or an unknown value, maps to the "cast"
 * glyph.
 */
internal fun sourceIcon(kind: String): String = if (kind == "VIDEO") "video" else if (kind == "IMAGE") "image" else "cast"

@Composable
internal fun sourceLabel(kind: String): String = if (kind == "VIDEO") flexGoText("video") else if (kind == "IMAGE") flexGoText("image") else flexGoText("live_screen")

@Composable
fun FlexGoIcon(kind: String, color: Color, modifier: Modifier = Modifier) {
    // The layout direction is read during composition and passed into the draw lambda as a plain
    // Boolean.
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // The back glyph is mirrored in right-to-left layouts.
    androidx.compose.foundation.Canvas(modifier) { drawIconGlyph(kind, isRtl, color) }
}

// Icons are drawn on a 24x24 grid scaled to the canvas size.
private fun DrawScope.drawIconGlyph(kind: String, mirrored: Boolean, color: Color) {
  // The x and y scales are separate, so a non-square canvas stretches each glyph. For example, a
  // 48px-wide canvas gives sx = 2, which makes the stroke 3.3px.
  val sx = size.width / 24f
  val sy = size.height / 24f
  fun x(v: Float) = v * sx
  fun y(v: Float) = v * sy
  // This Stroke object is used only for the arc and path shapes. The line and box calls pass the
  // same sx-based width directly.
  val stroke = Stroke(width = sx * 1.65f, cap = StrokeCap.Round)
  when (kind) {
    "ethernet" -> {
      // The ethernet body spans x 3–21 and y 4–18, with a base line at y 21 below it.
      drawIconBox(color, sx, sy, sx * 1.65f, 3f, 4f, 18f, 14f)
      // Four short vertical ticks at x 7, 10, 13 and 16 run from y 5 to y 9 inside the box.
      listOf(7f, 10f, 13f, 16f).forEach { drawIconLine(color, sx, sy, sx * 1.65f, it, 5f, it, 9f) }
      drawLine(color, Offset(x(8f), y(21f)), Offset(x(16f), y(21f)), sx * 1.65f, StrokeCap.Round)
    }
    "image" -> {
      drawIconBox(color, sx, sy, sx * 1.65f, 3f, 3f, 18f, 18f, 3f)
      // A filled dot of radius 1.5 units at (8, 8). Circle radii scale by x only.
      drawCircle(color, x(1.5f), Offset(x(8f), y(8f)))
      // These four joined segments form a ridge line: (4,17), (10,11), (14,15), (17,12), (20,15).
      drawLine(color, Offset(x(4f), y(17f)), Offset(x(10f), y(11f)), sx * 1.65f, StrokeCap.Round)
      drawLine(color, Offset(x(10f), y(11f)), Offset(x(14f), y(15f)), sx * 1.65f, StrokeCap.Round)
      drawLine(color, Offset(x(14f), y(15f)), Offset(x(17f), y(12f)), sx * 1.65f, StrokeCap.Round)
      drawLine(color, Offset(x(17f), y(12f)), Offset(x(20f), y(15f)), sx * 1.65f, StrokeCap.Round)
    }
    "video" -> {
      drawIconBox(color, sx, sy, sx * 1.65f, 3f, 4f, 18f, 16f, 3f)
      // A filled triangle pointing right, with its tip at (16, 12), inside the frame.
      val path = Path().apply {
        moveTo(x(10f), y(8f))
        lineTo(x(16f), y(12f))
        lineTo(x(10f), y(16f))
        close()
      }
      drawPath(path, color)
    }
    "devices" -> {
      // Two overlapping rounded boxes, one upper right and one lower left, plus a stand under the
      // lower box.
      drawIconBox(color, sx, sy, sx * 1.65f, 8f, 3f, 13f, 10f, 1.5f)
      drawIconBox(color, sx, sy, sx * 1.65f, 2f, 9f, 14f, 10f, 1.5f)
      drawLine(color, Offset(x(6f), y(22f)), Offset(x(12f), y(22f)), sx * 1.65f, StrokeCap.Round)
      drawLine(color, Offset(x(9f), y(19f)), Offset(x(9f), y(22f)), sx * 1.65f, StrokeCap.Round)
    }
    "network" -> {
      drawIconBox(color, sx, sy, sx * 1.65f, 8f, 2f, 8f, 6f)
      drawLine(color, Offset(x(12f), y(8f)), Offset(x(12f), y(13f)), sx * 1.65f, StrokeCap.Round)
      drawLine(color, Offset(x(5f), y(13f)), Offset(x(19f), y(13f)), sx * 1.65f, StrokeCap.Round)
      drawLine(color, Offset(x(5f), y(13f)), Offset(x(5f), y(17f)), sx * 1.65f, StrokeCap.Round)
      drawLine(color, Offset(x(19f), y(13f)), Offset(x(19f), y(17f)), sx * 1.65f, StrokeCap.Round)
      drawIconBox(color, sx, sy, sx * 1.65f, 2f, 17f, 6f, 4f)
      drawIconBox(color, sx, sy, sx * 1.65f, 16f, 17f, 6f, 4f)
    }
    "wifi" -> {
      // Compose measures angles clockwise from three o'clock. So -140° with a 100° sweep covers
      // -140° to -40°, an arc centred on straight up.
      drawArc(color, -140f, 100f, false, Offset(x(1f), y(5f)), Size(x(22f), y(18f)), style = stroke)
      drawArc(color, -140f, 100f, false, Offset(x(5f), y(10f)), Size(x(14f), y(10f)), style = stroke)
      drawCircle(color, x(1.2f), Offset(x(12f), y(19f)))
    }
    "cast" -> {
      // The outline is open. It runs from (4,7) up and clockwise around the corners to (15,19),
      // leaving the lower-left corner free for the arcs.
      val path = Path().apply {
        moveTo(x(4f), y(7f))
        lineTo(x(4f), y(5f))
        quadraticTo(x(4f), y(3f), x(6f), y(3f))
        lineTo(x(20f), y(3f))
        quadraticTo(x(22f), y(3f), x(22f), y(5f))
        lineTo(x(22f), y(17f))
        quadraticTo(x(22f), y(19f), x(20f), y(19f))
        lineTo(x(15f), y(19f))
      }
      drawPath(path, color, style = stroke)
      // Both quarter arcs share centre (3, 20): the offset (-8, 9) plus half of size 22 gives (3,
      // 20), and (-4, 13) plus half of 14 gives the same point. This matches the dot below.
      drawArc(color, -90f, 90f, false, Offset(x(-8f), y(9f)), Size(x(22f), y(22f)), style = stroke)
      drawArc(color, -90f, 90f, false, Offset(x(-4f), y(13f)), Size(x(14f), y(14f)), style = stroke)
      drawCircle(color, x(1.1f), Offset(x(3f), y(20f)))
    }
    "replay", "retry" -> {
      // A filled ring with an arrowhead at the upper right. "replay" and "retry" share this shape.
      val path = Path().apply {
        moveTo(x(17.65f), y(6.35f))
        cubicTo(x(16.2f), y(4.9f), x(14.21f), y(4f), x(12f), y(4f))
        cubicTo(x(7.58f), y(4f), x(4.01f), y(7.58f), x(4.01f), y(12f))
        cubicTo(x(4.01f), y(16.42f), x(7.58f), y(20f), x(12f), y(20f))
        cubicTo(x(15.73f), y(20f), x(18.84f), y(17.45f), x(19.73f), y(14f))
        lineTo(x(17.65f), y(14f))
        cubicTo(x(16.83f), y(16.33f), x(14.61f), y(18f), x(12f), y(18f))
        cubicTo(x(8.69f), y(18f), x(6f), y(15.31f), x(6f), y(12f))
        cubicTo(x(6f), y(8.69f), x(8.69f), y(6f), x(12f), y(6f))
        cubicTo(x(13.66f), y(6f), x(15.14f), y(6.69f), x(16.22f), y(7.78f))
        lineTo(x(13f), y(11f))
        lineTo(x(20f), y(11f))
        lineTo(x(20f), y(4f))
        close()
      }
      drawPath(path, color)
    }
    "back" -> {
      // In mirrored mode the chevron points right, with its tip at x 17 instead of x 7.
      if (mirrored) {
        drawLine(color, Offset(x(10f), y(5f)), Offset(x(17f), y(12f)), sx * 1.65f, StrokeCap.Round)
        drawLine(color, Offset(x(17f), y(12f)), Offset(x(10f), y(19f)), sx * 1.65f, StrokeCap.Round)
      } else {
        drawLine(color, Offset(x(14f), y(5f)), Offset(x(7f), y(12f)), sx * 1.65f, StrokeCap.Round)
        drawLine(color, Offset(x(7f), y(12f)), Offset(x(14f), y(19f)), sx * 1.65f, StrokeCap.Round)
      }
    }
    "more" -> listOf(5f, 12f, 19f).forEach { drawCircle(color, x(1.45f), Offset(x(it), y(12f))) }
    else -> {
      // Any kind not matched above, including unknown strings, is drawn as a monitor: a screen box
      // plus a stand and base.
      drawIconBox(color, sx, sy, sx * 1.65f, 2f, 3f, 20f, 14f)
      drawLine(color, Offset(x(8f), y(21f)), Offset(x(16f), y(21f)), sx * 1.65f, StrokeCap.Round)
      drawLine(color, Offset(x(12f), y(17f)), Offset(x(12f), y(21f)), sx * 1.65f, StrokeCap.Round)
    }
  }
}

/**
 * Grid coordinates are multiplied by the scales here; the stroke width is passed in pixels and
 * used as is.
 */
private fun DrawScope.drawIconLine(
  color: Color,
  sx: Float,
  sy: Float,
  stroke: Float,
  x1: Float,
  y1: Float,
  x2: Float,
  y2: Float,
) {
  drawLine(color, Offset(x1 * sx, y1 * sy), Offset(x2 * sx, y2 * sy), stroke, StrokeCap.Round)
}

/**
 * The corner radius is scaled separately on each axis, so a non-square canvas gets elliptical
 * corners. The default radius is 2 grid units.
 */
private fun DrawScope.drawIconBox(
  color: Color,
  sx: Float,
  sy: Float,
  stroke: Float,
  left: Float,
  top: Float,
  width: Float,
  height: Float,
  radius: Float = 2f,
) {
  drawRoundRect(
    color,
    Offset(left * sx, top * sy),
    Size(width * sx, height * sy),
    CornerRadius(radius * sx, radius * sy),
    style = Stroke(width = stroke),
  )
}
