package com.evvevel.app;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.PixelCopy;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.activity.ComponentActivity;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import org.json.JSONObject;

public class MediaContentActivity extends ComponentActivity {
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Handler pixelCopyHandler = new Handler(Looper.getMainLooper());
	private final ReceiverSmallWindow receiverSmallWindow =
			new ReceiverSmallWindow(this);
	private FrameLayout root;
	private VideoView video;
	private volatile WallFileVideoPlayer wallPlayer;
	private volatile MediaPlayer relayPlayer;
	private volatile long relayPlayerGeneration;
	private volatile boolean relayOpeningOwned;
	private ImageView image;
	private ReceiverControlsView controls;
	private String kind;
	private int restoredPosition;
	private VideoPreviewPlayback playback = new VideoPreviewPlayback(true);
	private final VideoPreviewPlayback.PausedFrameGate pausedFrameGate =
			new VideoPreviewPlayback.PausedFrameGate();
	private Bitmap pausedFrameBitmap;
	private ImageView pausedFrameView;
	private boolean pausedFrameShown;
	private Object videoSurfaceEpoch = new Object();
	private boolean activityResumed;
	private boolean resumed;
	private boolean controlsVideoEnded;
	private boolean relayLocalOnly;
	private long relayRequestId;
	private long relayControlApplied;
	private volatile boolean relaySyncRestorePending;
	/**
	 * Received audio starts muted.
	 */
	private boolean receiverAudioMuted = true;
	private long relaySyncRateExpiresNs;
	private volatile boolean destroyed;
	private Bitmap displayedBitmap;
	private Matrix wallImageBaseMatrix;
	private int wallImageOutputWidth;
	private int wallImageOutputHeight;
	// Closes the activity once sharing has stopped, polling while resumed.
	private final Runnable monitorSharing = new Runnable() {
		@Override
		public void run() {
			// Stops polling after destroy or pause. Polling restarts only from onResume.
			if (destroyed || !resumed) return;
			if (!ShareService.running) {
				finish();
				return;
			}
			main.postDelayed(this, 500L);
		}
	};

	private void showWallBitmap(Bitmap bitmap, WallImagePlan plan,
			int outputWidth, int outputHeight, double sourceX, double sourceY,
			double sourceWidth, double sourceHeight) {
		// If the post is rejected the runnable never runs, so the bitmap is recycled here. Inside
		// the runnable, the bitmap is recycled when the activity is already gone.
		if (!main.post(() -> {
			if (destroyed || isFinishing()) {
				bitmap.recycle();
				return;
			}
			try {
				// Maps the source rectangle onto the plan's view rectangle. For example, viewWidth
				// 200 and sourceWidth 100 give scale 2, and viewX 10 with sourceX 50 gives
				// translate 10 - 2*50 = -90.
				float sourceScaleX = (float) (plan.viewWidth / sourceWidth);
				float sourceScaleY = (float) (plan.viewHeight / sourceHeight);
				Matrix matrix = new Matrix();
				matrix.setScale(sourceScaleX, sourceScaleY);
				matrix.postTranslate((float) (plan.viewX - sourceScaleX * sourceX),
						(float) (plan.viewY - sourceScaleY * sourceY));
				// The base matrix is kept so fitWallImageWindow can rescale it whenever the view
				// size changes.
				wallImageBaseMatrix = new Matrix(matrix);
				wallImageOutputWidth = outputWidth;
				wallImageOutputHeight = outputHeight;
				displayedBitmap = bitmap;
				image.setImageBitmap(bitmap);
				fitWallImageWindow();
				mediaTrace("wall_image_assigned", "none");
			} catch (RuntimeException | OutOfMemoryError error) {
				// Once the bitmap is assigned to displayedBitmap it may be in the ImageView, so it
				// is recycled only if the failure came before assignment.
				if (displayedBitmap != bitmap) {
					bitmap.recycle();
				}
				mediaTrace("wall_image_delivery_failed",
						"wall_image_delivery_failed");
				showError("image_open_error");
			}
		})) {
			bitmap.recycle();
			mediaTrace("wall_image_delivery_failed", "result_delivery_failed");
		}
	}

	/**
	 * Does nothing until layout has given the view a size and a wall image has been placed.
	 */
	private void fitWallImageWindow() {
		if (image == null || wallImageBaseMatrix == null ||
				wallImageOutputWidth <= 0 || wallImageOutputHeight <= 0 ||
				image.getWidth() <= 0 || image.getHeight() <= 0) return;
		// Fits the output frame inside the view and centers it. For example, a 1000x500 view and
		// 400x400 output give scale min(2.5, 1.25) = 1.25 and offsets (250, 0).
		float scale = Math.min(image.getWidth() / (float)
				wallImageOutputWidth, image.getHeight() /
				(float) wallImageOutputHeight);
		Matrix matrix = new Matrix(wallImageBaseMatrix);
		matrix.postScale(scale, scale);
		matrix.postTranslate((image.getWidth() - wallImageOutputWidth *
				scale) / 2f, (image.getHeight() - wallImageOutputHeight *
				scale) / 2f);
		image.setImageMatrix(matrix);
	}

	private int readOrientation(Uri uri) {
		try (InputStream input = getContentResolver().openInputStream(uri)) {
			// A null stream or any read failure is treated as normal orientation.
			return input == null ? ExifInterface.ORIENTATION_NORMAL :
					new ExifInterface(input).getAttributeInt(
							ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);
		} catch (Exception ignored) {
			return ExifInterface.ORIENTATION_NORMAL;
		}
	}

	private static Bitmap orient(Bitmap source, int orientation) {
		Matrix matrix = new Matrix();
		switch (orientation) {
			case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
			case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
			case ExifInterface.ORIENTATION_TRANSPOSE:
				matrix.setRotate(90); matrix.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
			case ExifInterface.ORIENTATION_TRANSVERSE:
				matrix.setRotate(-90); matrix.postScale(-1, 1); break;
			case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
			// NORMAL, UNDEFINED and unknown values keep the source bitmap unchanged.
			default: return source;
		}
		Bitmap out = Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), matrix, true);
		// createBitmap can return the source itself, so the source is recycled only when a new
		// bitmap was made.
		if (out != source) source.recycle();
		return out;
	}

	private void addControls() {
		controls = new ReceiverControlsView(this);
		controls.setCloseDescriptionKey("end_playback");
		controls.setInteractionAllowed(() -> !destroyed && !isFinishing());
		if ("video".equals(kind)) {
			controls.setAudioToggle(true, receiverAudioMuted,
					this::applyReceiverAudioMuted);
		}
		controls.setOnClose(this::finish);
		root.addView(controls, controls.bottomRightLayoutParams());
		root.addOnLayoutChangeListener((view, left, top, right, bottom,
				oldLeft, oldTop, oldRight, oldBottom) -> {
			if (!destroyed) controls.onViewportSize(right - left,
					bottom - top);
		});
		updateToggle();
	}

	/**
	 * The flag is stored even when no player exists yet. Player errors are ignored, since either
	 * player may already be unusable.
	 */
	private void applyReceiverAudioMuted(boolean muted) {
		receiverAudioMuted = muted;
		if (wallPlayer != null) {
			try {
				wallPlayer.setMuted(muted);
			} catch (RuntimeException ignored) {
			}
		}
		if (relayPlayer != null) {
			float volume = muted ? 0f : 1f;
			try {
				relayPlayer.setVolume(volume, volume);
			} catch (RuntimeException ignored) {
			}
		}
	}

	private void showControls() {
		if (controls != null) controls.reveal();
	}

	private void toggleVideoFromControls() {
		if ((video == null && wallPlayer == null) ||
				!playback.isPrepared()) return;
		VideoPreviewPlayback.Command command = playback.toggle();
		// An explicit play drops the saved position.
		if (command == VideoPreviewPlayback.Command.PLAY) restoredPosition = 0;
		applyPlayback(command);
		// The old frame is cleared first so the gate starts a fresh copy for the current surface
		// epoch.
		if (command == VideoPreviewPlayback.Command.PAUSE) {
			clearPausedFrame();
			pausedFrameGate.paused(videoSurfaceEpoch);
			requestPausedFrame();
		}
		updateToggle();
		showControls();
	}

	protected void updateToggle() {
		if (controls == null) return;
		ReceiverControlsView.Action action = ReceiverControlsView.Action.NONE;
		if ("video".equals(kind) && !relayLocalOnly &&
				playback.isPrepared()) {
			action = playback.desiredPlaying()
					? ReceiverControlsView.Action.PAUSE :
					controlsVideoEnded
					? ReceiverControlsView.Action.REPLAY
					: ReceiverControlsView.Action.PLAY;
		}
		// While relay content is received and a small window is available, the small-window action
		// replaces play, pause and replay.
		if (receivingContent()
				&& receiverSmallWindow.available()) {
			controls.setPrimary(
					isReceiverSmallWindow()
							? ReceiverControlsView.Action.FULLSCREEN
							: ReceiverControlsView.Action.PIP,
					() -> enterReceiverSmallWindow(false));
		} else {
			controls.setPrimary(action, this::toggleVideoFromControls);
		}
	}

	private void applyPlayback(VideoPreviewPlayback.Command command) {
		if (command == VideoPreviewPlayback.Command.PLAY) {
			controlsVideoEnded = false;
		}
		if (wallPlayer != null) {
			WallFileVideoPlayer player = wallPlayer;
			if (wallCurrent(player, relayPlayerGeneration)) {
				if (command == VideoPreviewPlayback.Command.PLAY) {
					// On the wall player, play proceeds only while resumed, still desired, and
					// with a non-null debug identity for the request.
					if (!resumed || !playback.desiredPlaying() ||
							RelayControlServer.localVideoSyncDebugIdentity(
									relayRequestId) == null) return;
					clearPausedFrame();
					player.play();
				} else if (command == VideoPreviewPlayback.Command.PAUSE) {
					player.pause();
					// Pausing a rate-only synced player also clears any temporary sync rate.
					if (player.rateOnlySyncSupported()) {
						relaySyncRestorePending = true;
						relaySyncRateExpiresNs = 0L;
						restoreWallRate();
					}
				}
			}
		} else if (video != null) {
			if (command == VideoPreviewPlayback.Command.PLAY) {
				clearPausedFrame();
				video.start();
			} else if (command == VideoPreviewPlayback.Command.PAUSE) {
				cancelSyncSeek("USER_PAUSED");
				video.pause();
			}
		}
	}

	private void syncRelayPlayback() {
		if (!relayLocalOnly || destroyed || !"video".equals(kind) ||
				(video == null && wallPlayer == null)) return;
		JSONObject control = RelayControlServer.localPlaybackSnapshot(relayRequestId);
		if (control == null) return;
		long revision = control.optLong("control_revision", 0L);
		try {
			if (wallPlayer != null) {
				wallPlayer.setLoop("loop".equals(
						control.optString("video_mode", "once")));
			} else if (relayPlayer != null) {
				relayPlayer.setLooping("loop".equals(
						control.optString("video_mode", "once")));
			}
			if (!playback.isPrepared()) return;
			// Revisions at or below the last applied one are skipped, but the loop mode above is
			// still applied on every call.
			if (revision <= relayControlApplied) return;
			if (wallPlayer != null && wallPlayer.rateOnlySyncSupported()) {
				relaySyncRestorePending = true;
				relaySyncRateExpiresNs = 0L;
				restoreWallRate();
			}
			String action = control.optString("action", "");
			if ("replay".equals(action)) {
				clearPausedFrame();
				restoredPosition = 0;
				long seekBegin = debugSeekBegin("REPLAY", 0L, 0L,
						revision, null);
				try {
					if (wallPlayer != null) {
						wallSeek("REPLAY", 0L, 0L, revision);
					} else {
						video.seekTo(0);
					}
				} catch (Throwable error) {
					// The seek trace is always closed, with the failure flag set, before the error
					// is rethrown.
					debugSeekReturned(seekBegin, true);
					throw error;
				}
				debugSeekReturned(seekBegin, false);
				applyPlayback(playback.setDesired(true));
			} else if ("play".equals(action)) {
				applyPlayback(playback.setDesired(true));
			}
			// This is recorded only after the action succeeds. A revision that throws is reported
			// as not applied and is seen again on the next call.
			relayControlApplied = revision;
			updateToggle();
			restoreRelaySyncSpeedIfPlaying();
			RelayControlServer.localPlaybackApplied(
					relayRequestId, revision, true);
			transferSyncSeekForMode(action, revision);
		} catch (RuntimeException ignored) {
			RelayControlServer.localPlaybackApplied(
					relayRequestId, revision, false);
		}
	}

	/**
	 * Frame copies are only taken from the VideoView, never from the wall player. Every exit after
	 * beginCopy must report to the gate, or the gate stays in its copying state.
	 */
	private void requestPausedFrame() {
		if (wallPlayer != null) return;
		Object epoch = pausedFrameGate.beginCopy(videoSurfaceEpoch);
		if (epoch == null) return;
		Bitmap bitmap = null;
		try {
			if (video == null || video.getWidth() <= 0 ||
					video.getHeight() <= 0 ||
					!video.getHolder().getSurface().isValid()) {
				pausedFrameGate.finished(epoch, false, videoSurfaceEpoch);
				return;
			}
			// The copy is sized to about 1/32 of the heap limit, and never below 1 byte.
			long budget = Math.max(1, Runtime.getRuntime().maxMemory() / 32);
			int[] size = ImageDecodeSizing.target(
					video.getWidth(), video.getHeight(), budget);
			bitmap = Bitmap.createBitmap(size[0], size[1],
					Bitmap.Config.ARGB_8888);
			Bitmap target = bitmap;
			// The copy callback holds the activity weakly so a pending copy does not keep it
			// alive. If the activity has been collected, the bitmap is recycled.
			WeakReference<MediaContentActivity> reference =
					new WeakReference<>(this);
			PixelCopy.request(video, bitmap, result -> {
				MediaContentActivity activity = reference.get();
				if (activity == null) {
					target.recycle();
					return;
				}
				activity.finishPausedFrame(
						epoch, target, result == PixelCopy.SUCCESS);
			}, pixelCopyHandler);
		} catch (RuntimeException | OutOfMemoryError ignored) {
			pausedFrameGate.finished(epoch, false, videoSurfaceEpoch);
			if (bitmap != null) bitmap.recycle();
		}
	}

	/**
	 * An accepted copy replaces the current paused bitmap. Any other result recycles it, and RETRY
	 * starts a new copy.
	 */
	private void finishPausedFrame(Object epoch, Bitmap copied,
			boolean copySucceeded) {
		VideoPreviewPlayback.PausedFrameGate.Finish result =
				pausedFrameGate.finished(epoch, copySucceeded,
						videoSurfaceEpoch);
		if (result == VideoPreviewPlayback.PausedFrameGate.Finish.ACCEPT &&
				!destroyed) {
			discardPausedBitmap();
			pausedFrameBitmap = copied;
			showPausedFrameIfNeeded();
			return;
		}
		copied.recycle();
		if (result == VideoPreviewPlayback.PausedFrameGate.Finish.RETRY &&
				!destroyed) requestPausedFrame();
	}

	private void showPausedFrameIfNeeded() {
		if (pausedFrameView != null && pausedFrameBitmap != null &&
				pausedFrameGate.shouldShow(resumed)) {
			pausedFrameView.setImageBitmap(pausedFrameBitmap);
			pausedFrameView.setVisibility(View.VISIBLE);
			pausedFrameShown = true;
		}
	}

	private void clearPausedFrame() {
		pausedFrameGate.playing();
		if (pausedFrameView != null) {
			pausedFrameView.setVisibility(View.GONE);
			pausedFrameView.setImageDrawable(null);
		}
		discardPausedBitmap();
	}

	private void discardPausedBitmap() {
		Bitmap bitmap = pausedFrameBitmap;
		pausedFrameBitmap = null;
		// A bitmap that has already been shown in pausedFrameView is never recycled here, only one
		// that was never displayed.
		if (bitmap != null && !pausedFrameShown) bitmap.recycle();
		pausedFrameShown = false;
	}

	/**
	 * Returns null when playback is not prepared, when reading fails, or when the position is
	 * negative or does not fit in an int.
	 */
	private Integer currentVideoPosition() {
		if (wallPlayer != null) {
			if (!playback.isPrepared()) return null;
			try {
				long position = wallPlayer.snapshotNow().positionMs;
				return position >= 0 && position <= Integer.MAX_VALUE
						? (int) position : null;
			} catch (RuntimeException ignored) {
				return null;
			}
		}
		if (video == null || !playback.isPrepared()) return null;
		return VideoPreviewPlayback.readPosition(new VideoPreviewPlayback.PositionReader() {
			@Override public int duration() { return video.getDuration(); }
			@Override public int position() { return video.getCurrentPosition(); }
		});
	}

	private void showError(String key) {
		TextView text = new TextView(this);
		FlexGoText.bind(text, key);
		text.setTextColor(Color.WHITE);
		text.setGravity(Gravity.CENTER);
		text.setTextSize(18f);
		root.addView(text, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// Keeps the controls above the full-screen error text.
		if (controls != null) controls.bringToFront();
		showControls();
	}

	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	@Override public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		FlexGoText.refresh(root);
		updateToggle();
	}

	private boolean receivingContent() {
		return relayLocalOnly && relayOpeningOwned && !destroyed &&
				!isFinishing();
	}

	protected boolean isReceiverSmallWindow() {
		return receiverSmallWindow.active();
	}

	protected void raiseReceiverTask() {
		receiverSmallWindow.expand();
	}

	protected boolean enterReceiverSmallWindow(boolean nativeRequested) {
		if (!receivingContent()) return false;
		// The position is saved before the window changes. If the overlay is already showing, it
		// is expanded instead of entered again.
		Integer position = currentVideoPosition();
		if (position != null) restoredPosition = position;
		if (!nativeRequested && receiverSmallWindow.overlay()) {
			receiverSmallWindow.expand();
			updateToggle();
			return true;
		}
		boolean entered = receiverSmallWindow.enter(root, true, nativeRequested);
		updateToggle();
		return entered;
	}

	@Override protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		enterReceiverSmallWindow(true);
	}

	@Override public void onPictureInPictureModeChanged(
			boolean inPictureInPictureMode, Configuration newConfig) {
		super.onPictureInPictureModeChanged(
				inPictureInPictureMode, newConfig);
		receiverSmallWindow.nativeModeChanged(inPictureInPictureMode);
		FlexGoApplication.pictureInPicture(this,
				inPictureInPictureMode);
		if (inPictureInPictureMode && controls != null) {
			controls.hide(false);
		}
		updateToggle();
	}

	@Override protected void onPause() {
		activityResumed = false;
		UiRefreshRateHints.clear(this);
		// While a visible presentation or the small window keeps playback, the pause is skipped
		// and resumed stays true.
		if (keepsVisiblePresentation() ||
				receiverSmallWindow.preservesPlayback()) {
			if (controls != null) controls.hide(false);
			super.onPause();
			return;
		}
		resumed = false;
		if (controls != null) controls.hide(false);
		main.removeCallbacks(monitorSharing);
		// The position is saved before backgrounding stops playback.
		Integer currentPosition = currentVideoPosition();
		if (currentPosition != null) restoredPosition = currentPosition;
		applyPlayback(playback.background());
		// When paused, a frame is captured now so it can be shown on resume.
		if ((video != null || wallPlayer != null) &&
				!playback.desiredPlaying()) {
			pausedFrameGate.backgrounded();
			if (pausedFrameBitmap == null) requestPausedFrame();
		}
		super.onPause();
	}

	@Override protected void onResume() {
		super.onResume();
		activityResumed = true;
		receiverSmallWindow.hostResumed();
		receiverSmallWindow.configure(
				root, receivingContent() && !keepsVisiblePresentation());
		UiRefreshRateHints.apply(this);
		resumed = true;
		// Share monitoring runs only for non-relay content. onPause removes it, and it also stops
		// itself once not resumed.
		if (!relayLocalOnly) main.post(monitorSharing);
		// A live player position makes the saved position unnecessary.
		if (currentVideoPosition() != null) restoredPosition = 0;
		applyPlayback(playback.foreground());
		if ((video != null || wallPlayer != null) &&
				!playback.desiredPlaying()) {
			showPausedFrameIfNeeded();
			if (pausedFrameBitmap == null) requestPausedFrame();
		}
	}

}
