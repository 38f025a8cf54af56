/*
 * Lays out one tile view per relay object in a grid computed by MirrorRoomPolicy, in the insertion
 * order of the tiles map, with an optional main slot and a focused mode in which one tile fills
 * the whole area. Before a layout change, rememberBounds snapshots tile positions, and the next
 * onLayout animates each tile from its old rectangle into its new cell. Tiles that report a first
 * picture join an arrival queue. Each arrival in turn covers the room, holds for a second, then
 * shrinks into its cell under a fading glow. While an identity lease is held, a full-size number
 * overlay covers the room, swallows touches, stops arrivals and hides dividers and controls.
 */
package com.evvevel.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tiles and their controls are kept in separate maps keyed by the same relay objects; a tile can
 * exist without controls until configureTile runs for it.
 */
class RoomGrid extends ViewGroup {
    private final MirrorRoomHost host;
    final MirrorRoomPresentation<Object> presentation = new MirrorRoomPresentation<>();
    /**
     * Insertion order here sets each tile's grid index; bringToFront changes only drawing order,
     * never this order.
     */
    private final LinkedHashMap<Object, View> tiles = new LinkedHashMap<>();
    private final LinkedHashMap<Object, ReceiverControlsView> controls = new LinkedHashMap<>();
    /**
     * Filled by rememberBounds and consumed, then cleared, by the next onLayout, so each snapshot
     * drives at most one transition.
     */
    private final LinkedHashMap<View, Rect> oldBounds = new LinkedHashMap<>();
    private final Paint divider = new Paint();
    private final RoomIdentityLease identity = new RoomIdentityLease();
    private IdentityNumberTextView identityView;
    /**
     * Set by focus and kept after showAll, so under a "main" preset the last focused tile takes
     * slot 0; cleared when that relay is removed.
     */
    private Object mainTile;
    /**
     * Grid used by the most recent onLayout, so the dividers drawn in dispatchDraw line up with
     * where the tiles really are.
     */
    private MirrorRoomPolicy.Grid arrangedGrid;
    /**
     * Pending arrivals; only the head is promoted into arrival, and only once the previous one has
     * finished or been cancelled.
     */
    private final ArrayDeque<Object> arrivals = new ArrayDeque<>();
    private Object arrival;
    private ValueAnimator settling;
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Interpolates the arriving tile's bounds: 0 means the whole room, 1 means its own cell.
     */
    private float arrivalProgress;
    /**
     * Ensures the one-second hold before settling is posted only once per arrival, even though
     * onLayout runs many times.
     */
    private boolean holdStarted, disposed, embedded;
    /**
     * One shared Runnable instance, so cancelArrival can remove the exact callback that onLayout
     * posted.
     */
    private final Runnable startSettling = this::settleArrival;

    private String layoutPreset = "auto";
    private Button addScreen;

    RoomGrid(Context context, MirrorRoomHost host) {
        super(context);
        this.host = host;
        divider.setColor(0xff71879c);
        setBackgroundColor(0xff080f15);
        setClipChildren(true);
    }

    /**
     * Dividers are painted after the children so they sit on top of tile edges; in focused or
     * identifying mode there is no grid to show.
     */
    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        MirrorRoomPolicy.Grid current = arrangedGrid;
        if (current == null || presentation.focused() != null || identifying()) return;
        int save = canvas.save();
        View arriving = tiles.get(arrival);
        // While the arriving tile is larger than its cell, divider lines would cross it, so its
        // rectangle is clipped out.
        if (arriving != null) canvas.clipOutRect(
                arriving.getLeft(), arriving.getTop(), arriving.getRight(), arriving.getBottom());
        // With a main slot the left half belongs to the main tile and the columns split only the
        // right half; for width 1000 and 2 columns, startX is 500 and the one inner divider falls
        // at 500 + 500/2 = 750.
        int startX = current.main ? current.width / 2 : 0;
        if (current.main) canvas.drawRect(startX, 0, startX + 1, current.height, divider);
        for (int c = 1; c < current.columns; c++) {
            // The long cast keeps c times the span from overflowing int before the division.
            int x = startX + (int)((long)c * (current.width - startX) / current.columns);
            canvas.drawRect(x, 0, x + 1, current.height, divider);
        }
        // Horizontal dividers start at startX, so they never cross the main tile.
        for (int r = 1; r < current.rows; r++) {
            int y = (int)((long)r * current.height / current.rows);
            canvas.drawRect(startX, y, current.width, y + 1, divider);
        }
        canvas.restoreToCount(save);
        // The glow is drawn after the clip is restored, because it lies inside the rectangle that
        // was clipped out.
        if (arriving != null) drawArrivalGlow(canvas, arriving);
    }

    /** Queue the arrival animation for a tile that has shown its first picture. */
    void firstPicture(Object relay) {
        // Arrivals run only in embedded overview mode with system animations on, and only for a
        // tile the grid still holds.
        if (disposed || !embedded || presentation.focused() != null || identifying()
                || !motionEnabled() || !tiles.containsKey(relay)) return;
        arrivals.addLast(relay);
        nextArrival();
    }

    /**
     * Promotes the next queued relay only if no arrival is running; layout then sizes it to the
     * full room, since progress restarts at 0.
     */
    private void nextArrival() {
        if (arrival != null || arrivals.isEmpty()) return;
        arrival = arrivals.removeFirst();
        arrivalProgress = 0f;
        holdStarted = false;
        View view = tiles.get(arrival);
        if (view != null) {
            // Dropping any snapshot keeps the arriving tile from also getting a bounds transition.
            oldBounds.remove(view);
            // Drawn above the other tiles, because it covers the room during the hold.
            view.bringToFront();
        }
        requestLayout();
        invalidate();
    }

    /**
     * Runs from startSettling after the hold; each animation frame sets a new progress and relays
     * out, so measure and layout move the tile toward its cell over 360 ms.
     */
    private void settleArrival() {
        if (arrival == null) return;
        settling = ValueAnimator.ofFloat(0f, 1f);
        settling.setDuration(360);
        settling.setInterpolator(new DecelerateInterpolator());
        settling.addUpdateListener(animation -> {
            arrivalProgress = (float)animation.getAnimatedValue();
            requestLayout();
            invalidate();
        });
        settling.addListener(new AnimatorListenerAdapter() {
            // Clearing arrival here and then calling nextArrival is what chains queued arrivals
            // one after another.
            @Override public void onAnimationEnd(Animator animation) {
                settling = null;
                arrival = null;
                requestLayout();
                invalidate();
                nextArrival();
            }
        });
        settling.start();
    }

    /**
     * Listeners are removed before cancel because cancel would otherwise reach onAnimationEnd,
     * clear arrival and start the next one; callers choose whether to advance. The queue itself is
     * left untouched.
     */
    private void cancelArrival() {
        removeCallbacks(startSettling);
        if (settling != null) {
            settling.removeAllListeners();
            settling.removeAllUpdateListeners();
            settling.cancel();
            settling = null;
        }
        if (arrival != null) {
            arrival = null;
            requestLayout();
            invalidate();
        }
    }

    /**
     * Drops queued arrivals as well as the running one.
     */
    private void clearArrivals() {
        arrivals.clear();
        cancelArrival();
    }

    /**
     * Linear interpolation by arrivalProgress; start 0, end 400 at progress 0.25 gives 100.
     */
    private int edge(int start, int end) {
        return start + Math.round((end - start) * arrivalProgress);
    }

    /** Ten concentric blue bands that fade out as the arrival settles. */
    private void drawArrivalGlow(Canvas canvas, View arriving) {
        float perimeter = 12f * getResources().getDisplayMetrics().density;
        perimeter = Math.min(perimeter, Math.min(arriving.getWidth(), arriving.getHeight()) / 4f);
        if (perimeter <= 0f) return;
        glow.setStyle(Paint.Style.STROKE);
        // The stroke is a little wider than one tenth of the band, so neighbouring rings overlap
        // without gaps.
        glow.setStrokeWidth(perimeter / 10f + 0.4f);
        for (int band = 0; band < 10; band++) {
            float inset = perimeter * (band + 0.5f) / 10f;
            float decay = 1f - band / 10f;
            // Alpha falls with progress and with the square of decay; at progress 0, band 0 gets
            // 224 and band 5 gets 224 × 0.25 = 56, and the two outer bands use a lighter blue.
            glow.setColor(Color.argb(
                    Math.round(224f * (1f - arrivalProgress) * decay * decay),
                    band < 2 ? 94 : 42, band < 2 ? 194 : 131, 255));
            canvas.drawRect(arriving.getLeft() + inset, arriving.getTop() + inset,
                    arriving.getRight() - inset, arriving.getBottom() - inset, glow);
        }
    }

    /**
     * Maps insertion index to cell index. Only under a "main" preset with a main tile does the
     * main tile take cell 0, tiles before it shift up by one, and tiles after it keep their index;
     * for A, B, M, C with main M, this gives A→1, B→2, M→0, C→3.
     */
    private int gridIndex(Object tile, int i) {
        if (mainTile == null || !layoutPreset.startsWith("main")) return i;
        if (tile == mainTile) return 0;
        int ordinary = 0;
        for (Object other : tiles.keySet()) {
            if (other == mainTile) break;
            ordinary++;
        }
        return i < ordinary ? i + 1 : i;
    }

    /**
     * Bounds are captured before the preset changes, so the reflow animates from the old
     * arrangement.
     */
    void setPreset(String preset) {
        if (layoutPreset.equals(preset)) return;
        rememberBounds();
        layoutPreset = preset;
        requestLayout();
    }

    /**
     * Leaving embedded mode stops all arrivals, since firstPicture only queues them while
     * embedded.
     */
    void embedded(boolean value) {
        if (embedded == value) return;
        embedded = value;
        if (!value) clearArrivals();
        updateScreenPicker();
    }

    /**
     * The button lives in the caller's container, not in this grid, anchored top-end with a 12dp
     * margin; its visibility is then kept by updateScreenPicker.
     */
    void attachScreenPicker(FrameLayout container) {
        addScreen = new Button(getContext());
        FlexGoText.bind(addScreen, "quick_add_screen");
        addScreen.setOnClickListener(ScreenRequests::showPicker);
        int margin = Math.round(12 * getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams layout =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP | Gravity.END);
        layout.topMargin = margin;
        layout.setMarginEnd(margin);
        container.addView(addScreen, layout);
        updateScreenPicker();
    }

    /**
     * Shown only in non-embedded, unfocused, non-compact mode with at least one tile, no identity
     * overlay and the wall not busy.
     */
    private void updateScreenPicker() {
        if (addScreen != null) addScreen.setVisibility(
                !embedded && presentation.focused() == null && !tiles.isEmpty()
                        && !host.compact() && !identifying()
                        && !RelayControlServer.wallBusy() ? VISIBLE : GONE);
    }

    /**
     * Follows the system animator setting; when it is off, arrivals, bounds transitions and
     * overlay fades are skipped or made instant.
     */
    private static boolean motionEnabled() {
        return ValueAnimator.areAnimatorsEnabled();
    }

    /**
     * Without audio the audio toggle is left off; the enabled flag is passed as true but not used.
     */
    void configureTile(Object tile, FrameLayout frame, View content, Runnable end) {
        configureTile(tile, frame, content, end, false, true, null);
    }

    void configureTile(Object tile, FrameLayout frame, View content, Runnable end,
                       boolean audioAvailable, boolean audioEnabled,
                       Consumer<Boolean> setAudio) {
        ReceiverControlsView control = new ReceiverControlsView(getContext());
        control.setCloseDescriptionKey("end_cast");
        // Evaluated at each interaction. The frame check makes a control whose frame is no longer
        // this tile's view stop acting, and in focused mode only the focused tile's control
        // responds.
        control.setInteractionAllowed(() -> !disposed && !identifying()
                && tiles.get(tile) == frame
                && (presentation.focused() == null
                || presentation.focused() == tile));
        control.setOnClose(end);
        if (audioAvailable) control.setAudioToggle(true, audioEnabled, setAudio);
        controls.put(tile, control);
        frame.addView(control, control.bottomRightLayoutParams());
        FlexGoText.describe(frame, "show_playback_controls");
        // Tapping either the frame or its content shows the controls, passing whether this tile is
        // the focused one.
        OnClickListener reveal = v -> {
            if (!disposed && !identifying() && tiles.containsKey(tile)
                    && (presentation.focused() == null
                        || presentation.focused() == tile)) {
                control.reveal(presentation.focused() == tile);
            }
        };
        frame.setOnClickListener(reveal);
        content.setOnClickListener(reveal);
    }

    /**
     * Repeated adds of the same relay are ignored.
     */
    void add(Object relay) {
        if (tiles.containsKey(relay)) return;
        // As in remove(), a running transition of the other tiles snaps to its end state before
        // the grid reflows.
        cancelTransitions();
        View tile = MirrorRoom.createTile(host, relay);
        tiles.put(relay, tile);
        addView(tile, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Applies the current focus state, accessibility and control modes to the new tile and
        // requests layout.
        updatePresentation(false);
    }

    /**
     * If the removed relay is the running arrival, it is cancelled and the next queued one starts
     * at once.
     */
    void remove(Object relay) {
        arrivals.remove(relay);
        if (arrival == relay) {
            cancelArrival();
            nextArrival();
        }
        cancelTransitions();
        ReceiverControlsView control = controls.remove(relay);
        if (control != null) control.dispose();
        if (mainTile == relay) mainTile = null;
        View tile = tiles.remove(relay);
        if (tile != null) removeView(tile);
        // Controls are hidden only when reconcile reports that the presentation changed because of
        // the removal.
        if (presentation.reconcile(tiles.keySet())) hideControls();
        updatePresentation(false);
    }

    /**
     * Arrivals are stopped first, since they never run in focused mode. If the presentation
     * refuses the focus, the fresh snapshot is dropped so it cannot animate some later, unrelated
     * layout.
     */
    void focus(Object relay) {
        clearArrivals();
        rememberBounds();
        if (!presentation.focus(relay, tiles.keySet())) {
            oldBounds.clear();
            return;
        }
        mainTile = relay;
        hideControls();
        updatePresentation(true);
        ReceiverControlsView control = controls.get(relay);
        if (control != null) control.reveal(false);
    }

    /**
     * Returns false, with no effect, when nothing is focused; otherwise it captures bounds so
     * tiles animate back into the grid.
     */
    boolean showAll() {
        if (presentation.focused() == null) return false;
        rememberBounds();
        presentation.showAll();
        hideControls();
        updatePresentation(true);
        return true;
    }

    /**
     * In focused mode, unfocused tiles keep their cells under the focused one but are hidden from
     * accessibility and keyboard focus. The focused tile is raised to cover them, and the identity
     * overlay is raised after it so it stays on top.
     */
    void updatePresentation(boolean layoutChanged) {
        updateScreenPicker();
        host.focused(presentation.focused() != null);
        Object focused = presentation.focused();
        for (Map.Entry<Object, View> entry : tiles.entrySet()) {
            View tile = entry.getValue();
            boolean visible = focused == null || entry.getKey() == focused;
            tile.setImportantForAccessibility(visible
                    ? IMPORTANT_FOR_ACCESSIBILITY_AUTO
                    : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            tile.setFocusable(visible);
            if (tile instanceof ViewGroup) {
                ((ViewGroup)tile).setDescendantFocusability(visible
                        ? FOCUS_BEFORE_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
            }
            if (!visible) tile.clearFocus();
            // Any running animation is stopped and alpha reset to opaque.
            tile.animate().cancel();
            tile.setAlpha(1f);
            ReceiverControlsView control = controls.get(entry.getKey());
            if (control != null) updateMode(entry.getKey(), control);
        }
        if (focused != null) {
            View focusedTile = tiles.get(focused);
            if (focusedTile != null) focusedTile.bringToFront();
        }
        if (identityView != null) identityView.bringToFront();
        requestLayout();
    }

    /**
     * Running transitions are first snapped to their end state, then the laid-out rectangle of
     * every tile with a non-zero size is recorded for the next onLayout.
     */
    void rememberBounds() {
        cancelTransitions();
        if (!motionEnabled()) return;
        for (View tile : tiles.values()) {
            if (tile.getWidth() > 0 && tile.getHeight() > 0) {
                oldBounds.put(tile,
                        new Rect(tile.getLeft(), tile.getTop(), tile.getRight(), tile.getBottom()));
            }
        }
    }

    /**
     * Resets each tile's translation and scale, so the tiles sit exactly at their layout bounds,
     * and discards any snapshot.
     */
    void cancelTransitions() {
        oldBounds.clear();
        for (View tile : tiles.values()) {
            tile.animate().cancel();
            tile.setTranslationX(0f);
            tile.setTranslationY(0f);
            tile.setScaleX(1f);
            tile.setScaleY(1f);
        }
    }

    /** Hide every tile's controls. */
    void hideControls() {
        for (ReceiverControlsView control : controls.values()) control.hide(false);
    }

    /**
     * Uses the focused tile, or the only tile when there is exactly one. With several tiles and
     * none focused, it returns the real display size; with no tiles it passes null on to
     * MirrorRoom.
     */
    int[] smallWindowAspect() {
        Object focused = presentation.focused();
        if (focused == null && tiles.size() == 1) focused = tiles.keySet().iterator().next();
        if (focused == null && !tiles.isEmpty()) {
            DisplayMetrics metrics = new DisplayMetrics();
            getContext().getSystemService(WindowManager.class)
                    .getDefaultDisplay().getRealMetrics(metrics);
            return new int[] { metrics.widthPixels, metrics.heightPixels };
        }
        return MirrorRoom.smallWindowAspect(focused);
    }

    /**
     * The disposed flag is set first so that control callbacks and firstPicture ignore anything
     * arriving during teardown. Tile views themselves stay attached.
     */
    void dispose() {
        disposed = true;
        clearArrivals();
        identity.clear();
        if (identityView != null) {
            identityView.animate().cancel();
            removeView(identityView);
            identityView = null;
        }
        cancelTransitions();
        for (ReceiverControlsView control : controls.values()) control.dispose();
    }

    /**
     * Always reports the click as not handled.
     */
    boolean click(Object relay, String name) { return false; }

    boolean identifying() { return identity.current() != null; }

    /**
     * VIEW_CREATED requires a held lease and an overlay that is attached and shown; a lease
     * without a visible overlay reports VIEW_NOT_ATTACHED.
     */
    JSONObject identityStatus() throws JSONException {
        RoomIdentityLease.Lease lease = identity.current();
        boolean viewCreated = lease != null && identityView != null
                && identityView.isAttachedToWindow() && identityView.isShown();
        return new JSONObject()
                .put("state", viewCreated ? "VIEW_CREATED"
                        : lease != null ? "VIEW_NOT_ATTACHED" : "NOT_IDENTIFYING")
                .put("foreground", host.foreground() && !host.compact())
                .put("request_id", lease == null ? JSONObject.NULL : lease.requestId)
                .put("number", lease == null ? JSONObject.NULL : lease.number)
                .put("identity_epoch", lease == null ? JSONObject.NULL : lease.epoch)
                .put("host", "existing_room")
                .put("presentation", "UNKNOWN");
    }

    /** Cover the room with a full-size device number while the identity lease is held. */
    JSONObject identify(int number, long requestId) throws JSONException {
        if (disposed || !isAttachedToWindow()) {
            return new JSONObject().put("ok", false).put("state", "ROOM_WINDOW_PENDING");
        }
        if (identity.begin(requestId, number) == null) {
            return new JSONObject().put("ok", false).put("state", "IDENTITY_BUSY_OR_INVALID");
        }
        // Any runtime failure while building the overlay releases the lease and removes a partly
        // added view, so identifying() turns false again.
        try {
            clearArrivals();
            updateScreenPicker();
            hideControls();
            identityView = new IdentityNumberTextView(getContext());
            identityView.setGravity(Gravity.CENTER);
            identityView.setTextColor(0xffffffff);
            identityView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            identityView.setText(String.valueOf(number));
            identityView.setBackgroundColor(0xff101923);
            identityView.setClickable(true);
            identityView.setFocusable(true);
            FlexGoText.describe(identityView, "device_number", String.valueOf(number));
            addView(identityView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            if (motionEnabled()) {
                identityView.setAlpha(0f);
                identityView.animate().alpha(1f).setDuration(160).start();
            }
            host.bringToFront();
            requestLayout();
            // The status is built after the view is added, so "ok" is merged into the same object
            // the status query would return.
            return identityStatus().put("ok", true);
        } catch (RuntimeException exception) {
            identity.clear();
            if (identityView != null) {
                removeView(identityView);
                identityView = null;
            }
            return new JSONObject().put("ok", false).put("state", "VIEW_CREATION_FAILED");
        }
    }

    /**
     * Only the matching request and epoch end the lease. The field is nulled at once, so measure
     * and layout stop sizing the fading view, which keeps its last bounds until its fade-out end
     * action removes it.
     */
    boolean clearIdentity(long requestId, String epoch) {
        if (!identity.end(requestId, epoch)) return false;
        updateScreenPicker();
        IdentityNumberTextView view = identityView;
        identityView = null;
        if (view != null) {
            view.animate().cancel();
            view.setClickable(false);
            view.setFocusable(false);
            if (motionEnabled()) {
                view.animate().alpha(0f).setDuration(140)
                        .withEndAction(() -> removeView(view)).start();
            } else removeView(view);
        }
        return true;
    }

    /**
     * While identifying, every touch is intercepted and consumed here, so tiles and their controls
     * receive nothing.
     */
    @Override public boolean onInterceptTouchEvent(MotionEvent event) {
        return identifying() || super.onInterceptTouchEvent(event);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        return identifying() || super.onTouchEvent(event);
    }

    /**
     * Sizes are taken from the specs whatever their mode. The grid is recomputed the same way as
     * in onLayout, and both must map tiles to cells identically.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);
        if (identityView != null) {
            identityView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        MirrorRoomPolicy.Grid current = MirrorRoomPolicy.layout(
                tiles.size(), width, height, layoutPreset);
        int index = 0;
        for (Map.Entry<Object, View> entry : tiles.entrySet()) {
            MirrorRoomPolicy.Cell cell = current.cell(gridIndex(entry.getKey(), index++));
            boolean focusedTile = presentation.focused() == entry.getKey();
            int tileWidth = focusedTile ? width : cell.width();
            int tileHeight = focusedTile ? height : cell.height();
            ReceiverControlsView control = controls.get(entry.getKey());
            if (entry.getKey() == arrival) {
                // For width 1000, cell left 500 and right 1000 at progress 0.5, the width is
                // edge(1000, 1000) − edge(0, 500) = 1000 − 250 = 750.
                tileWidth = edge(width, cell.right) - edge(0, cell.left);
                tileHeight = edge(height, cell.bottom) - edge(0, cell.top);
            }
            if (control != null) control.onViewportSize(tileWidth, tileHeight);
            entry.getValue().measure(
                    MeasureSpec.makeMeasureSpec(tileWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(tileHeight, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Stores the grid for dispatchDraw, places tiles at their cells, at full size when focused or
     * interpolated when arriving, and starts bounds transitions from the snapshot.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = tiles.size(), width = right - left, height = bottom - top;
        final MirrorRoomPolicy.Grid current =
                MirrorRoomPolicy.layout(count, width, height, layoutPreset);
        arrangedGrid = current;
        int index = 0;
        for (Map.Entry<Object, View> entry : tiles.entrySet()) {
            MirrorRoomPolicy.Cell cell = current.cell(gridIndex(entry.getKey(), index++));
            View tile = entry.getValue();
            boolean focusedTile = presentation.focused() == entry.getKey();
            int l = focusedTile ? 0 : cell.left, t = focusedTile ? 0 : cell.top;
            int r = focusedTile ? width : cell.right, b = focusedTile ? height : cell.bottom;
            if (entry.getKey() == arrival) {
                l = edge(0, l);
                t = edge(0, t);
                r = edge(width, r);
                b = edge(height, b);
                // The first layout that gives the arrival non-empty bounds posts the settle one
                // second later; until then progress stays 0, so it covers the whole room.
                if (!holdStarted && r > l && b > t) {
                    holdStarted = true;
                    postDelayed(startSettling, 1000);
                }
            }
            tile.layout(l, t, r, b);
            Rect old = oldBounds.get(tile);
            // Transitions run only for tiles visible in the current mode; tiles hidden under a
            // focused tile just jump.
            if (entry.getKey() != arrival && old != null && motionEnabled()
                    && (focusedTile || presentation.focused() == null)
                    && r > l && b > t) {
                // A top-left pivot makes the scale line up with the translation. For an old
                // rectangle 0,0–500,500 and a new one 500,0–1000,250, translationX is −500, scaleX
                // is 1 and scaleY is 2, so the tile first draws exactly where it was.
                tile.setPivotX(0f);
                tile.setPivotY(0f);
                tile.setTranslationX(old.left - l);
                tile.setTranslationY(old.top - t);
                tile.setScaleX(old.width() / (float)(r - l));
                tile.setScaleY(old.height() / (float)(b - t));
                tile.animate().translationX(0f).translationY(0f).scaleX(1f).scaleY(1f)
                        .setInterpolator(new DecelerateInterpolator()).setDuration(200).start();
            }
        }
        // The snapshot is used once; a later layout without a new rememberBounds does not animate.
        oldBounds.clear();
        if (identityView != null) identityView.layout(0, 0, width, height);
    }

    /**
     * Returns an empty object when the relay has no tile or no controls. The action value mirrors
     * updateMode's choice between OVERVIEW and FULLSCREEN.
     */
    JSONObject snapshot(Object relay) throws JSONException {
        View tile = tiles.get(relay);
        ReceiverControlsView control = controls.get(relay);
        if (tile == null || control == null) return new JSONObject();
        int[] position = new int[2];
        control.getLocationOnScreen(position);
        return new JSONObject()
                .put("focused", presentation.focused() == relay)
                .put("mode", presentation.focused() == null ? "all" : "focused")
                .put("attached", tile.isAttachedToWindow())
                .put("width", tile.getWidth()).put("height", tile.getHeight())
                .put("left", tile.getLeft()).put("top", tile.getTop())
                .put("alpha", tile.getAlpha())
                .put("controls_visible", control.isControlsVisible())
                .put("controls_shown", control.isShown())
                .put("controls_alpha", control.getAlpha())
                .put("controls_deadline_ms", control.deadlineMs())
                .put("controls_generation", control.generation())
                .put("controls_pulses", control.pulses())
                .put("action", presentation.focused() == relay && !host.compact()
                        ? "overview" : "fullscreen")
                .put("action_visible", control.isPrimaryVisible())
                .put("audio_visible", control.isAudioVisible())
                .put("audio_muted", control.isAudioMuted())
                .put("overview_visible", presentation.focused() == relay
                        && control.isControlsVisible() && control.isShown()
                        && control.isPrimaryVisible())
                .put("controls_compact", control.isCompact())
                .put("action_description", control.primaryDescription())
                .put("controls_x", position[0])
                .put("controls_y", position[1])
                .put("controls_width", control.getWidth())
                .put("controls_height", control.getHeight());
    }

    /**
     * Only a focused tile outside compact mode gets the small-window action and an OVERVIEW
     * primary button; all others get FULLSCREEN.
     */
    private void updateMode(Object relay, ReceiverControlsView control) {
        boolean compact = host.compact();
        boolean fullscreen = presentation.focused() == relay && !compact;
        control.setPipAction(fullscreen ? host::smallWindow : null);
        control.setPrimary(fullscreen
                        ? ReceiverControlsView.Action.OVERVIEW
                        : ReceiverControlsView.Action.FULLSCREEN,
                () -> {
                    // State is checked again at click time, because the controls may outlive the
                    // conditions under which this action was set.
                    if (!disposed && !identifying()
                            && tiles.containsKey(relay)
                            && (presentation.focused() == null
                            || presentation.focused() == relay)) {
                        // In compact mode the button always focuses this tile and raises the host,
                        // instead of toggling back to the overview.
                        if (host.compact()) {
                            focus(relay);
                            host.bringToFront();
                        } else if (presentation.focused() == relay) {
                            showAll();
                        } else {
                            focus(relay);
                        }
                    }
                });
    }

    /**
     * Compact mode may have changed, so every control's actions and the picker's visibility are
     * recomputed.
     */
    void windowModeChanged() {
        updateScreenPicker();
        for (Map.Entry<Object, ReceiverControlsView> entry : controls.entrySet()) {
            updateMode(entry.getKey(), entry.getValue());
        }
    }
}
