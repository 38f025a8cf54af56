/*
 * Shows a full-screen overlay that swallows taps and holds one scrolling card placed near an
 * anchor point, or at the top right when no usable anchor is set. The constructor builds the
 * card's header; when a dismiss callback is given, it also adds a device ID row, and tapping the
 * overlay outside the card runs that callback. request() then adds the consent text and two
 * buttons that report true for the primary choice and false for the secondary one. onMeasure sizes
 * and places the card from the window insets and the anchor. onLayout plays the enter animation
 * once, and close() plays the exit animation once and then runs the caller's callback.
 */
package com.evvevel.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import java.util.function.Consumer;

/** Cast popover that collects one consent in a single overlay. */
final class WebCastPopover extends FrameLayout {
    private static final int INK = 0xff152d46;
    private static final int MUTED = 0xff4c637a;
    private static final int BLUE = 0xff205bd4;
    private final LinearLayout body;
    private final ScrollView card;
    private final TextView deviceId; private Button accept, decline;
    /**
     * presented and closing keep the enter and exit animations to one run each; the anchor starts
     * at -1, which fails the usable-anchor test in onMeasure, so the card falls back to the top
     * right.
     */
    private boolean presented, closing; private int anchorRight = -1, anchorBottom = -1;

    WebCastPopover(Context context, String id, Runnable onDismissOutside) {
        super(context);
        // The overlay is clickable so taps never reach views behind it; the card and body below
        // are clickable too, so taps inside the card do not trigger the outside-dismiss listener.
        setClickable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (onDismissOutside != null) setOnClickListener(view -> onDismissOutside.run());
        card = new ScrollView(context);
        // The card stays invisible until onLayout fades it in.
        card.setAlpha(0f);
        card.setFocusable(true);
        card.setClickable(true);
        card.setFillViewport(true);
        card.setElevation(dp(9));
        card.setBackground(shape(0xffffffff, 0xffcfdeed, 18));
        card.setClipToOutline(true);
        card.setVerticalScrollBarEnabled(false);
        // The width of 1 and the top-left gravity are placeholders: onMeasure measures the card at
        // its real width and sets its margins.
        addView(card, new LayoutParams(1, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setClickable(true);
        body.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        body.setPadding(dp(18), dp(16), dp(18), dp(16));
        card.addView(body, new ScrollView.LayoutParams(-1, -2));
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // Draws in a 36-unit grid scaled to the view width, so the rounded rectangle, stem and
        // base keep their shape at any size; at 36dp the scale is one unit per dp.
        View mark = new View(context) {
            final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas canvas) { float s = getWidth() / 36f; canvas.save();
                canvas.scale(s, s); stroke.setStyle(Paint.Style.STROKE); stroke.setStrokeWidth(1.8f);
                stroke.setColor(BLUE); canvas.drawRoundRect(9f, 9f, 27f, 22f, 2.3f, 2.3f, stroke);
                stroke.setStrokeCap(Paint.Cap.ROUND); canvas.drawLine(18f, 22f, 18f, 26f, stroke);
                canvas.drawLine(14f, 26f, 22f, 26f, stroke); canvas.restore(); } };
        mark.setBackground(shape(0xffe9f1ff, 0, 11)); mark.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(mark, new LinearLayout.LayoutParams(dp(36), dp(36)));
        TextView host = label("cast.example", 17, INK, true);
        LinearLayout.LayoutParams hostParams = new LinearLayout.LayoutParams(0, -2, 1);
        hostParams.setMarginStart(dp(10)); header.addView(host, hostParams); row(header, 0);
        // The device ID block exists only with a dismiss callback; a null deviceId also selects
        // the wider card and the minimum-height rule in onMeasure.
        if (onDismissOutside != null) {
            View divider = new View(context); divider.setBackgroundColor(0xffdae5f0);
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, dp(1));
            dividerParams.topMargin = dp(14); body.addView(divider, dividerParams);
            row(label("Device ID", 13, MUTED, false), 12);
            deviceId = label("", 31, BLUE, true); deviceId.setLetterSpacing(0.075f); row(deviceId, 1);
            setCode(id);
        } else deviceId = null;
        // onMeasure reads the root window insets, so a change in insets must trigger a new layout
        // pass.
        setOnApplyWindowInsetsListener((view, insets) -> { requestLayout(); return insets; });
    }

    /**
     * An empty id shows a dash. When there is no device ID row, this call does nothing.
     */
    void setCode(String id) { if (deviceId != null) deviceId.setText(id.isEmpty() ? "—" : id); }

    /**
     * Each call adds rows below the header. The two Space views around the resolution block share
     * any spare height equally, which matters once onMeasure sets a minimum height on the body.
     */
    void request(String app, String host, String stream, String resolution, String secondary, String primary,
                 Consumer<Boolean> decision) {
        stretch(); row(label(app, 21, INK, true), 14); TextView subtitle = label(host, 16, MUTED, false);
        // A marquee scrolls only while the view is selected; a repeat limit of -1 keeps it
        // scrolling without end.
        subtitle.setSingleLine(); subtitle.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        subtitle.setMarqueeRepeatLimit(-1); subtitle.setSelected(true); row(subtitle, 3);
        row(label(stream, 14, MUTED, false), 16);
        // Forcing left-to-right stops the resolution text from being reordered in right-to-left
        // locales.
        TextView resolutionView = label(resolution, 30, BLUE, true); resolutionView.setTextDirection(View.TEXT_DIRECTION_LTR);
        resolutionView.setGravity(Gravity.CENTER); resolutionView.setLetterSpacing(0.22f);
        resolutionView.setPadding(0, dp(6), 0, dp(6));
        resolutionView.setBackground(shape(0xffedf3ff, 0xffd5e2fa, 10)); row(resolutionView, 6); stretch();
        LinearLayout actions = new LinearLayout(getContext());
        // Each button passes its accent flag to decision, so the primary button reports true and
        // the secondary button reports false.
        decline = action(secondary, false, decision); accept = action(primary, true, decision);
        LinearLayout.LayoutParams declineParams = new LinearLayout.LayoutParams(0, -2, 1);
        declineParams.setMarginEnd(dp(8)); actions.addView(decline, declineParams);
        actions.addView(accept, new LinearLayout.LayoutParams(0, -2, 1)); row(actions, 14);
    }

    /**
     * Does nothing before request() has created the buttons; disabled buttons are drawn at 65%
     * opacity.
     */
    void decisionEnabled(boolean enabled) { if (accept == null) return;
        accept.setEnabled(enabled); decline.setEnabled(enabled);
        accept.setAlpha(enabled ? 1f : .65f); decline.setAlpha(enabled ? 1f : .65f); }

    private Button action(String text, boolean accent, Consumer<Boolean> decision) {
        Button button = new Button(getContext()); button.setAllCaps(false); button.setText(text);
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48)); button.setPadding(dp(8), dp(6), dp(8), dp(6));
        button.setTextSize(15); button.setTextColor(accent ? Color.WHITE : INK);
        // Removing the state list animator and the background tint lets the custom ripple
        // background show without the default press elevation or tint.
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); button.setStateListAnimator(null);
        button.setBackgroundTintList(null); button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(accent ? 0x55ffffff : 0x30205bd4), shape(accent ? BLUE : 0xfff4f7fb,
                accent ? 0 : 0xffc9d8e8, 11), null)); button.setOnClickListener(view -> decision.accept(accent)); return button; }

    /**
     * A stroke of 0 means no border. The radius is given in dp.
     */
    private GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (stroke != 0) drawable.setStroke(dp(1), stroke); return drawable;
    }

    private TextView label(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(getContext()); view.setText(text); view.setTextSize(sp);
        view.setTextColor(color); view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); return view;
    }

    /**
     * Adds a full-width row with a top margin given in dp.
     */
    private void row(View view, int topDp) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(topDp); body.addView(view, params); }

    /**
     * A zero-height Space with weight 1 takes a share of the body's spare height.
     */
    private void stretch() { body.addView(new Space(getContext()),
            new LinearLayout.LayoutParams(1, 0, 1)); }

    /**
     * Rounds to the nearest pixel, so 10dp at density 2.75 gives 27.5, which rounds to 28.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Skips the layout request when the anchor has not changed.
     */
    void anchor(int right, int bottom) { if (anchorRight == right && anchorBottom == bottom) return;
        anchorRight = right; anchorBottom = bottom; requestLayout(); }

    /**
     * The overlay always takes the full size it is given. insetRight and insetBottom are the
     * coordinates of the right and bottom edges of the area inside the insets, not inset sizes.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec); int height = MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height); WindowInsets in = getRootWindowInsets();
        int insetLeft = in == null ? 0 : in.getSystemWindowInsetLeft();
        int insetRight = width - (in == null ? 0 : in.getSystemWindowInsetRight());
        int insetBottom = height - (in == null ? 0 : in.getSystemWindowInsetBottom());
        int insetTop = in == null ? 0 : in.getSystemWindowInsetTop(); int margin = dp(10);
        // The anchor counts only if it lies inside the inset area, with a margin's slack past the
        // right edge and at least a margin's room above the bottom edge.
        boolean usableAnchor = anchorRight > insetLeft && anchorRight <= insetRight + margin
                && anchorBottom > insetTop && anchorBottom < insetBottom - margin;
        // The card's right edge follows the anchor but stays a margin inside the right edge, and
        // its top sits 8dp below the anchor; without an anchor it sits 10dp below the top inset.
        int right = usableAnchor ? Math.min(insetRight - margin, anchorRight) : insetRight - margin;
        int top = usableAnchor ? anchorBottom + dp(8) : insetTop + dp(10);
        int usable = Math.max(1, insetRight - insetLeft - margin * 2);
        // A screen counts as large when the shorter side of its inset area is at least 600dp. For
        // example, a 360dp-wide phone with no insets and no device ID gives a usable width of
        // 340dp and a card width of min(340, 306) = 306dp.
        int usableHeight = insetBottom - insetTop; boolean large = Math.min(insetRight - insetLeft, usableHeight) >= dp(600);
        int cardWidth = Math.min(usable, dp(deviceId == null ? (large ? 342 : 306) : (large ? 280 : 248)));
        FrameLayout.LayoutParams cardParams = (FrameLayout.LayoutParams) card.getLayoutParams();
        // Right-aligns the card to the computed right edge while keeping it at least a margin from
        // the left inset.
        cardParams.leftMargin = Math.max(insetLeft + margin, right - cardWidth);
        // Clamps the top so that at least 48dp plus the margin remain above the bottom edge, but
        // never above the top inset.
        cardParams.topMargin = Math.min(top, Math.max(insetTop, insetBottom - margin - dp(48)));
        // On large screens without a device ID, the body is made tall enough to reach about
        // two-thirds of the usable height plus 40dp, capped at 1.4 times the card width. With
        // density 1, insetTop 0, a usable height of 900, a top of 100 and a width of 342, the
        // target is 540 and the cap is 479, so the minimum height is 479.
        if (deviceId == null && large) {
            int measuredTop = cardParams.topMargin; int target = insetTop + Math.round(usableHeight * 0.6666667f) - measuredTop + dp(40);
            int minimum = Math.max(0, Math.min(target, Math.round(cardWidth * 1.4f)));
            body.setMinimumHeight(minimum);
        } else if (body.getMinimumHeight() > 0) body.setMinimumHeight(0);
        // The width is exact, and the height is at most the room from the card's top down to a
        // margin above the bottom edge; the ScrollView scrolls any content beyond that.
        card.measure(MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                Math.max(1, insetBottom - margin - cardParams.topMargin), MeasureSpec.AT_MOST));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The enter animation runs once, and never after close() has started.
        if (presented || closing) return; presented = true;
        // The pivot is at the top right, so the card grows out from the anchor corner. Without
        // system animators the card simply appears. When not in touch mode, focus goes to the
        // secondary button.
        if (ValueAnimator.areAnimatorsEnabled()) {
            card.setPivotX(card.getWidth()); card.setPivotY(0f); card.setAlpha(0f);
            card.setScaleX(.96f); card.setScaleY(.94f); card.setTranslationY(-dp(8));
            card.animate().alpha(1f).scaleX(1f).scaleY(1f).translationY(0f).setDuration(190)
                    .setInterpolator(new DecelerateInterpolator()).start();
        } else card.setAlpha(1f); if (accept != null && !isInTouchMode()) decline.requestFocus(); }

    /**
     * Runs only once; it cancels any enter animation still running. done runs at once if the
     * popover is not shown or animators are off, and otherwise after the 110 ms exit animation.
     */
    void close(Runnable done) { if (closing) return; closing = true; card.animate().cancel();
        if (!isShown() || !ValueAnimator.areAnimatorsEnabled()) { done.run(); return; }
        card.animate().alpha(0f).translationY(-dp(5)).scaleX(.98f).scaleY(.97f).setDuration(110)
                .withEndAction(done).start(); }
}
