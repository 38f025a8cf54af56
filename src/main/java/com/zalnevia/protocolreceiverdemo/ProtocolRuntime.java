/*
 * Starts the Cast, DLNA, AirPlay and Miracast receivers on a background thread and bridges their
 * sessions to a Host that shows them on screen. Each receiver feeds a Channel, which admits one
 * session at a time through Sessions. The Channel wraps that session as a Presentation, the Stream
 * the host reserves, presents and is told has ended. Receiver status lines collect in a map for
 * status(), and view, surface and Wi-Fi socket state are changed inside main-thread posts. close()
 * marks the runtime closed at once and queues receiver shutdown behind any pending start work.
 */
package com.zalnevia.protocolreceiverdemo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvetor.airplay.VideoSink;

import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProtocolRuntime implements AutoCloseable {
	/**
	 * One thread is shared by every runtime, so receiver start-ups, refreshes and shutdowns run
	 * one at a time in submission order.
	 */
	private static final ExecutorService LISTENERS = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "Muplex receivers"));
	/**
	 * Supplies Presentation ids that are unique across all runtimes in the process.
	 */
	private static final AtomicLong IDS = new AtomicLong();

	/**
	 * These are callbacks into the screen owner: reserve claims a slot when a session opens,
	 * present asks to show it once content is ready, and ended reports that it is gone.
	 */
	public interface Host {
		boolean reserve(Stream stream);
		boolean present(Stream stream);
		void ended(Stream stream);
	}

	public interface Stream {
		long id();
		String protocol();
		boolean hasAudio();
		boolean acceptsWhileBusy();
		String peer();
		int[] size();
		View view(Context context);
		void mute(boolean muted);
		void leave();
		default void onFirstPicture(Runnable action) {}
		JSONObject observations();
	}

	private final Context context;
	private final Host host;
	private final String name;
	private final UUID identity;
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Maps each protocol name to its latest status text, which status() returns as JSON.
	 */
	private final ConcurrentHashMap<String, String> states = new ConcurrentHashMap<>();
	/**
	 * Holds media sockets whose local address is on Wi-Fi; the set is only touched inside
	 * main-thread posts, so a plain HashSet is used.
	 */
	private final HashSet<Socket> wifiMedia = new HashSet<>();
	private volatile CastReceiver cast;
	private volatile DlnaReceiver dlna;
	private volatile AirPlayReceiver air;
	private volatile MiracastReceiver wfd;
	private final boolean wifiDirectSupported;
	private volatile boolean closed;
	private volatile boolean hasWifiMedia;

	public ProtocolRuntime(Context context, String identityName, String name, Host host)
	{
		this.context = context.getApplicationContext();
		this.host = host;
		this.name = name;
		wifiDirectSupported = supportsWifiDirect(this.context);
		if (!wifiDirectSupported) state("Miracast", "系统未声明支持 Wi-Fi Direct");
		// The UUID is name-based, so the same identityName yields the same identity on every run.
		identity = UUID.nameUUIDFromBytes(identityName.getBytes(StandardCharsets.UTF_8));
		states.put("Google Cast", "等待 Google 设备证书");
		// Receivers are created off the caller's thread. Each start checks closed, and a failure
		// in one does not stop the others from starting.
		LISTENERS.execute(() -> {
			if (closed) return;
			try { dlna = new DlnaReceiver(this.context, this, identity.toString(), name, text -> state("DLNA", text)); }
			catch (Exception | LinkageError error) { unavailable("DLNA", error); }
			startAir();
			if (wifiDirectSupported) startWifiDisplay();
			startCertifiedCast();
		});
	}

	private void startCertifiedCast() {
		if (closed) return;
		// A missing native library (UnsatisfiedLinkError) is caught before the broader
		// LinkageError and left silent, while other failures are reported.
		try {
			// Without a device identity, Cast keeps its initial waiting status.
			if (!CastReceiver.nativeHasDeviceIdentity()) return;
			cast = new CastReceiver(context, identity, text -> state("Google Cast", text), name, this);
		} catch (UnsatisfiedLinkError ignored) {}
		catch (Exception | LinkageError error) { unavailable("Google Cast", error); }
	}

	private static boolean supportsWifiDirect(Context context)
	{
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
	}

	public static String requiredWifiPermission(Context context)
	{
		// Returns null when Wi-Fi Direct is unsupported, the Miracast platform check fails, or the
		// permission is already granted. API 33 and later need NEARBY_WIFI_DEVICES; earlier
		// versions need fine location.
		if (!supportsWifiDirect(context) || !MiracastReceiver.platform(context)) return null;
		String permission = Build.VERSION.SDK_INT >= 33 ?
			Manifest.permission.NEARBY_WIFI_DEVICES : Manifest.permission.ACCESS_FINE_LOCATION;
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ? null : permission;
	}

	public void refreshWifiDisplay()
	{
		// Re-runs startWifiDisplay on the listener thread, which creates the receiver if it is
		// missing and calls startDirectIfReady again.
		if (wifiDirectSupported && !closed) LISTENERS.execute(this::startWifiDisplay);
	}

	/** Tracks live media sockets bound to a Wi-Fi address and reports changes to the Miracast receiver. */
	public void liveTcpSocket(Socket socket, boolean media)
	{
		if (!wifiDirectSupported || closed || socket == null) return;
		// The set changes only on the main thread. A socket is added only while it is open and
		// bound to a Wi-Fi address, and the receiver hears only transitions between none and some.
		main.post(() -> {
			if (closed) return;
			if (media) {
				if (!socket.isClosed() && !wifiMedia.contains(socket) && wifiAddress(socket.getLocalAddress())) {
					wifiMedia.add(socket);
				}
			} else {
				wifiMedia.remove(socket);
			}
			boolean foundWifi = !wifiMedia.isEmpty();
			if (foundWifi != hasWifiMedia) {
				hasWifiMedia = foundWifi;
				if (wfd != null) wfd.wifiMediaChanged(foundWifi);
			}
		});
	}

	/**
	 * Compares the local address with the link addresses of every network that has Wi-Fi
	 * transport; wildcard and loopback addresses never match.
	 */
	private boolean wifiAddress(InetAddress address)
	{
		if (address == null || address.isAnyLocalAddress() || address.isLoopbackAddress()) return false;
		// Runtime failures during the lookup are logged, and the address is treated as not Wi-Fi.
		try {
			ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
			if (manager == null) return false;
			for (Network network : manager.getAllNetworks()) {
				NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
				if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) continue;
				LinkProperties links = manager.getLinkProperties(network);
				if (links != null && links.getLinkAddresses().stream()
						.anyMatch(link -> address.equals(link.getAddress()))) return true;
			}
		} catch (RuntimeException permissionProblem) {
			Log.i("MuplexReceiver", "Wi-Fi media interface unknown", permissionProblem);
		}
		return false;
	}

	private void startWifiDisplay()
	{
		if (closed) return;
		try {
			// The receiver is made once; later calls only retry startDirectIfReady.
			if (wfd == null) {
				MiracastReceiver receiver = wfd = new MiracastReceiver(
					context, name, identity, text -> state("Miracast", text), this);
				// Hands the new receiver the Wi-Fi media state already tracked, posted to the main
				// thread where that state changes.
				main.post(() -> { if (!closed) receiver.wifiMediaChanged(hasWifiMedia); });
			}
			wfd.startDirectIfReady();
		}
		catch (Exception | LinkageError error) { unavailable("Miracast", error); }
	}

	private void startAir() {
		if (closed) return;
		try {
			air = new AirPlayReceiver(context, identity, text -> state("AirPlay", text), name, this);
		} catch (Exception | LinkageError error) { unavailable("AirPlay", error); }
	}

	private void state(String protocol, String text) {
		states.put(protocol, text); Log.i("MuplexReceiver", protocol + " " + text);
	}
	private void unavailable(String protocol, Throwable error) {
		// The status shows only the exception's class name; the full trace goes to the log.
		state(protocol, error.getClass().getSimpleName());
		Log.w("MuplexReceiver", protocol + " unavailable", error);
	}
	public JSONObject status() { return new JSONObject(states); }

	/**
	 * Builds a player-less channel for an AirPlay connection. The VideoSink draws onto the channel
	 * output's surface and reports sizes to it, and the audio sink offers the presentation as
	 * audio-only once audible media starts.
	 */
	Channel airChannel(long airId) {
		Channel session = new Channel(null);
		session.airId = airId;
		session.video = new VideoSink();
		session.video.setVideoSizeListener(session.output()::size);
		session.video.prepareSurface(session.output().surface());
		session.audio = new AirPlayAudioSink();
		session.audio.audibleMedia = () -> session.ready(true);
		session.audio.start();
		return session;
	}

	/**
	 * Creates a channel with a DemoPlayer that calls changed after each player update.
	 */
	Channel mediaChannel(Runnable changed) { return new Channel(changed); }

	@Override public void close() {
		closed = true;
		// Queued on the listener thread, so any start still queued or running finishes first, and
		// a receiver it made is closed here too.
		LISTENERS.execute(() -> {
			if (cast != null) cast.close();
			if (dlna != null) dlna.close();
			if (air != null) air.close();
			if (wfd != null) wfd.close();
		});
	}

	/**
	 * Routes one source to the screen. Sessions admits a session, open() wraps it in a
	 * Presentation for the host to reserve, and ended() tears it down. At most one Presentation is
	 * active at a time.
	 */
	final class Channel implements Sessions.Listener {
		final Sessions gate = new Sessions(this);
		private volatile Presentation active;
		private volatile VideoOutput output;
		/**
		 * Optional per-source handles; which ones are set decides how a Presentation mutes and
		 * leaves.
		 */
		VideoSink video; AirPlayAudioSink audio; WfdSession wfdSession; Runnable closeMirror;
		long airId; String title;
		final DemoPlayer player;
		final ReceiverVolume volume;
		/**
		 * Set by close() so that no new session opens afterwards.
		 */
		private boolean retired;

		Channel(Runnable changed) {
			// Each player update refreshes the image. Once an image exists, or audio-only playback
			// has a positive position, it offers the presentation for display.
			player = changed == null ? null : new DemoPlayer(context, this::output, new DemoPlayer.Listener() {
				@Override public void changed() {
					Presentation current = active;
					if (current != null) {
						current.updateImage();
						if (Channel.this.player != null && Channel.this.player.image != null) current.offer(false);
						else if (Channel.this.player != null && Channel.this.player.audioOnly &&
								Channel.this.player.position > 0) current.offer(true);
					}
					changed.run();
				}
				// When the player ends, the gate is released for that kind and peer.
				@Override public void ended(Sessions.Kind kind, String peer) { gate.release(kind, peer); }
			});
			volume = player != null ? new ReceiverVolume(player) : null;
		}

		/**
		 * Called when audio is heard, for example by the AirPlay audio sink; it is ignored once
		 * the presentation is revealed.
		 */
		void ready(boolean audioOnly) { Presentation current = active; if (current != null && !current.revealed) current.offer(audioOnly); }

		/**
		 * Created lazily, and made again after releaseOutput. Its first callback marks video
		 * arrival, and the second counts painted frames for observations.
		 */
		synchronized VideoOutput output() {
			if (output == null) output = new VideoOutput(() -> {
				Presentation current = active;
				if (current != null) current.videoArrived();
			}, painted -> {
				Presentation current = active;
				if (painted && current != null) current.presented.incrementAndGet();
			});
			return output;
		}
		@Override public boolean open(Sessions.Kind kind, String peer) {
			// Refuses when the runtime is closed, the channel is retired, or another presentation
			// is active.
			if (closed || retired || active != null) return false;
			Presentation presentation = new Presentation(this, kind, peer);
			// New presentations start muted until the host unmutes them.
			active = presentation; presentation.mute(true);
			if (!host.reserve(presentation)) { active = null; return false; }
			// Success also requires the presentation to still be active after reserve, since
			// active may have been cleared in the meantime.
			return active == presentation;
		}
		@Override public void ended() {
			Presentation current = active;
			if (current == null) return;
			// Clears active before notifying, so callbacks from the old presentation find it
			// inactive.
			active = null; current.detach(); host.ended(current);
			if (output != null) {
				// Player channels drop the output so the next output() call makes a fresh one.
				// Other channels keep the output whose surface was given to their VideoSink and
				// only clear it.
				if (player != null) releaseOutput(); else output.clear();
			}
		}
		private synchronized void releaseOutput() {
			if (output != null) { output.close(); output = null; }
		}
		void close() {
			// Marks the channel retired first, so no session can open during teardown.
			retired = true; gate.release(null, null);
			if (video != null) { video.endSession(); video.clearSurface(); } if (audio != null) audio.stop();
			if (player != null) player.close(); releaseOutput();
		}
	}

	/**
	 * The Stream handed to the host for one session. Display is offered at most once, and view
	 * callbacks act only while this is the channel's active presentation.
	 */
	private final class Presentation implements Stream {
		final long id = IDS.incrementAndGet();
		final Channel channel; final Sessions.Kind kind; final String peer;
		boolean muted = true; Surface attached; ImageView picture; TextView song;
		/**
		 * Counts painted frames and visible texture updates, which observations() reports.
		 */
		final AtomicLong presented = new AtomicLong(), textures = new AtomicLong();
		final AtomicBoolean queued = new AtomicBoolean();
		volatile boolean revealed, audioOnly, sawVideo; private Runnable firstPicture;

		Presentation(Channel channel, Sessions.Kind kind, String peer) {
			this.channel = channel; this.kind = kind; this.peer = peer;
		}

		@Override public void onFirstPicture(Runnable action) { firstPicture = action; }
		/**
		 * Runs the first-picture action at most once by clearing it before running it.
		 */
		private void pictureReady() { Runnable action = firstPicture; if (action != null) { firstPicture = null; action.run(); } }

		void offer(boolean audioOnly) {
			// revealed and the queued flag together allow at most one post per presentation.
			if (revealed || !queued.compareAndSet(false, true)) return;
			main.post(() -> {
				// The post is dropped if the session ended or was replaced before it ran.
				if (channel.active != this) return;
				// Video seen before the post runs overrides an audio-only offer.
				this.audioOnly = audioOnly && !sawVideo;
				revealed = true;
				// If the host refuses, the session ends as if the viewer had left.
				if (!host.present(this)) leave();
			});
		}
		/**
		 * The first video frame offers a video presentation and hides any audio-only label.
		 */
		void videoArrived() {
			if (sawVideo) return;
			sawVideo = true;
			offer(false);
			main.post(() -> { if (song != null) song.setVisibility(View.GONE); });
		}
		public String protocol() {
			if (kind == Sessions.Kind.AIRPLAY) return "AirPlay";
			if (kind == Sessions.Kind.MIRACAST) return "Miracast";
			return kind.name();
		}
		public boolean hasAudio() {
			DemoPlayer player = channel.player; if (player == null) return true;
			String path = Uri.parse(player.uri).getPath();
			return !player.mime.toLowerCase(Locale.ROOT).startsWith("image/") && (path == null ||
				!path.toLowerCase(Locale.ROOT).matches(".*\\.(jpg|jpeg|png|webp)$"));
		}
		public boolean acceptsWhileBusy() {
			// Only Miracast, AirPlay and DLNA sessions return true.
			return kind == Sessions.Kind.MIRACAST || kind == Sessions.Kind.AIRPLAY || kind == Sessions.Kind.DLNA;
		}
		public String peer() { return peer; } public long id() { return id; }
		public int[] size() {
			// A decoded image's size wins; otherwise the video output's size is used, or 0 by 0
			// before any output exists.
			Bitmap image = channel.player == null ? null : channel.player.image;
			if (image != null) return new int[] { image.getWidth(), image.getHeight() };
			VideoOutput output = channel.output;
			return output == null ? new int[] { 0, 0 } : output.dimensions();
		}
		public View view(Context context) {
			FrameLayout root = new FrameLayout(context);
			// Image media gets an ImageView; everything else gets a TextureView that feeds the
			// channel output.
			if (!hasAudio()) {
				picture = new ImageView(context); picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
				root.addView(picture, new FrameLayout.LayoutParams(-1, -1)); updateImage(); return root;
			}
			TextureView video = new TextureView(context); root.addView(video, new FrameLayout.LayoutParams(-1, -1));
			video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
				@Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
					// Any earlier surface is released before the new one is attached.
					if (channel.active != Presentation.this) return; detachSurface();
					attached = new Surface(texture); channel.output().attach(attached);
				}
				@Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
					// Re-attaches the same surface to the output when the view is resized.
					if (channel.active == Presentation.this && attached != null) channel.output().attach(attached);
				}
				@Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
					// Returning true lets the TextureView release the SurfaceTexture itself.
					if (channel.active == Presentation.this) detachSurface(); return true;
				}
				@Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {
					// Counts only updates made while the view is shown, and the first one runs the
					// first-picture action.
					if (channel.active == Presentation.this && video.isShown()) { textures.incrementAndGet(); pictureReady(); }
				}
			});
			// Audio-only presentations get a centred label showing the title, else the URI's last
			// segment, else the protocol name.
			if (audioOnly && !sawVideo) {
				song = new TextView(context); song.setGravity(Gravity.CENTER); song.setTextColor(0xffffffff);
				String text = channel.title;
				if ((text == null || text.isEmpty()) && channel.player != null) text = Uri.parse(channel.player.uri).getLastPathSegment();
				song.setText((text == null || text.isEmpty() ? protocol() + " ♪" : "♪  " + text));
				root.addView(song, new FrameLayout.LayoutParams(-1, -1));
			}
			return root;
		}
		void updateImage() {
			if (picture == null || channel.player == null) return;
			Bitmap bitmap = channel.player.image; picture.setImageBitmap(bitmap);
			if (bitmap != null) pictureReady();
		}
		void detachSurface() {
			if (attached == null) return;
			if (channel.output != null) channel.output.attach(null); attached.release(); attached = null;
		}
		/**
		 * Called from Channel.ended() to free the surface and drop the bitmap reference.
		 */
		void detach() { detachSurface(); if (picture != null) picture.setImageDrawable(null); picture = null; }
		public void mute(boolean muted) {
			this.muted = muted;
			// The first handle present wins: the player's volume, then the AirPlay audio sink,
			// then the Miracast session.
			if (channel.volume != null) channel.volume.viewerMuted(muted);
			else if (channel.audio != null) channel.audio.setLocalMuted(muted);
			else if (channel.wfdSession != null) channel.wfdSession.setMuted(muted);
		}
		public void leave() {
			if (channel.active != this) return;
			// Stops the source in a fixed order of preference: the mirror close hook, then the
			// player, the Miracast session, and finally an AirPlay disconnect by a nonzero id.
			// Only after that is the gate released.
			if (channel.closeMirror != null) channel.closeMirror.run();
			else if (channel.player != null) channel.player.stop(true);
			else if (channel.wfdSession != null) channel.wfdSession.close();
			else if (channel.airId != 0) AirPlayReceiver.disconnect(channel.airId);
			channel.gate.release(kind, peer);
		}
		/**
		 * Builds a snapshot of counters for diagnostics; a JSON error leaves the object partly
		 * filled.
		 */
		public JSONObject observations() {
			JSONObject value = new JSONObject();
			try {
				value.put("protocol", protocol()).put("swapped_video_frames", presented.get())
					.put("visible_texture_updates", textures.get()).put("muted", muted)
					.put("image_attached", picture != null && picture.isShown() && picture.getDrawable() != null)
					.put("position_ms", channel.player != null ? channel.player.position : 0);
			} catch (JSONException ignored) {} return value;
		}
	}
}
