package com.zalnevia.flexgo.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex

@Composable private fun BoxWithConstraintsScope.PlaybackScreenContent(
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
  // The overlay column is capped at 30% of the container height, for example 240dp in an
  // 800dp-tall box.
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
      // Drawn after the source card and before the cover, so the cover still hides it until the
      // preview is ready.
      if (menuAvailable && !cancelStarted) extraContent()
      // While stopping or with no menu, the local first frame is never revealed, whatever
      // previewReady says.
      val hideFirstFrame = stopping || !menuAvailable
      // A pending cancel masks previewReady, so the cover animates back to full opacity even if a
      // frame was already shown.
      val localPreviewReady = !cancelStarted && snapshot.previewReady
      val previewCover by animateFloatAsState(
        if (localPreviewReady) 0f else 1f,
        tween(200),
        label = "local-first-frame"
      )
      // The cover stays in the tree while it is forced or still fading. When forced, alpha is
      // pinned at 1 so it never fades. Once previewCover reaches 0 the cover and its poster leave
      // composition.
      if (hideFirstFrame || previewCover > 0f) {
        Box(
          Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = if (hideFirstFrame) 1f else previewCover }
            .background(Color(0xff0b1b32))
            .clearAndSetSemantics { },
          contentAlignment = Alignment.Center
        ) {
          // With no poster, the cover falls back to the same source card.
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
  // This is a transparent full-screen tap target. It is declared before the controls Column, so
  // the buttons drawn later sit above it and take their own taps first.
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
          // Bottom padding is 8dp with controls hidden, 0dp when the column is centred for a
          // viewed screen, and 88dp otherwise to clear the preview area.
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
      // The cast notice is hidden from accessibility unless playback is actually running.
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
      // The spinner replaces the status dot only while a cancel is pending and no stop has begun.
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
            // Any stop in progress or requested overrides the status. Otherwise playing wins over
            // paused, and anything else reads as preparing.
            if (snapshot.playing) "casting" else if (snapshot.playbackPaused) "paused" else "preparing"
          } else "stopping"
        ),
        color = if (!screenViewed && showControls) Color.White.copy(alpha = .8f) else Color(0xff3b586f),
        fontSize = 13.sp
      )
    }
    if (showControls) {
      // A busy snapshot disables the button except while cancelling a start. The disabled colours
      // match the enabled ones, so a disabled button looks unchanged.
      TextButton(
        {
          // The same button cancels a pending start instead of stopping playback.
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
  // zIndex 10 keeps this top overlay above the playback content and the full-screen tap target.
  Column(
    Modifier
      .align(Alignment.TopCenter)
      .zIndex(10f)
      .fillMaxWidth()
  ) {
    // Replay and mode controls exist only for sources whose kind is exactly "VIDEO".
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
          actions::replay,
          modifier
            .testTag("video-replay")
            .background(buttonColor, CircleShape)
            .border(stroke, CircleShape),
          enabled = !snapshot.busy && !stopping
        ) {
          // The icon dims to 45% under the same condition that disables the button.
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
            // Any videoMode other than "once", including "pip", is labelled as loop.
            Text(
              flexGoText(if (snapshot.videoMode != "once") "loop" else "once"),
              textModifier,
              fontSize = 13.sp
            )
          }
          // The dropdown is composed only when a menu is available. The mode button still sets
          // menuOpenState either way.
          if (menuAvailable) {
            DropdownMenu(
              menuOpenState.value,
              { menuOpenState.value = false },
              shape = RoundedCornerShape(15.dp)
            ) {
              playbackMenuItems(actions, snapshot, menuOpenState, this)
            }
          }
        }
      }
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
      // weight(1f, false) lets the issues panel shrink within the height cap instead of pushing
      // the other banners out.
      AnimatedVisibility(
        snapshot.playbackIssues.isNotEmpty(),
        Modifier.fillMaxWidth().weight(1f, false),
        enter = fadeIn(tween(180)) + slideInVertically(tween(180)) { -it / 5 },
        exit = fadeOut(tween(140)) + slideOutVertically(tween(140)) { -it / 5 }
      ) {
        PlaybackIssuesPanel(snapshot.playbackIssues, stopping, actions)
      }
      // Wi-Fi advice is suppressed while stopping or while issues are listed.
      AnimatedVisibility(
        snapshot.wifiAdvice && !stopping && snapshot.playbackIssues.isEmpty(),
        enter = fadeIn(tween(180)),
        exit = fadeOut(tween(160))
      ) {
        Text(flexGoText("wifi_advice"), color = Color.White, fontSize = 13.sp)
      }
      // The plain error banner appears only when no issues panel is showing.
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
@Composable private fun playbackMenuItems(actions: FlexGoActions, snapshot: FlexGoSnapshot, menuOpenState: MutableState<Boolean>, scope: ColumnScope) = with(scope) {
  // Each item closes the menu before running its action.
  DropdownMenuItem(
    { Text(flexGoText("stop_and_quit")) },
    { menuOpenState.value = false; actions.onStop() },
    leadingIcon = { FlexGoIcon("trash", FlexGoColors.ink, Modifier.size(15.dp)) },
    contentPadding = PaddingValues(horizontal = 20.dp)
  )
  DropdownMenuItem(
    { Text(if (snapshot.videoMode == "pip") flexGoText("switch_to_fullscreen") else flexGoText("switch_to_mini_player")) },
    { menuOpenState.value = false; actions.toggleVideoMode() },
    leadingIcon = { FlexGoIcon("pip", FlexGoColors.ink, Modifier.size(15.dp)) },
    contentPadding = PaddingValues(horizontal = 20.dp)
  )
}
