package androidx.cardview;

/**
 * CardView 控件使用到的资源引用。
 */
public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int cardBackgroundColor = 0x7f030047;
        public static int cardCornerRadius = 0x7f030048;
        public static int cardElevation = 0x7f030049;
        public static int cardMaxElevation = 0x7f03004a;
        public static int cardPreventCornerOverlap = 0x7f03004b;
        public static int cardUseCompatPadding = 0x7f03004c;
        public static int cardViewStyle = 0x7f03004d;
        public static int contentPadding = 0x7f03006a;
        public static int contentPaddingBottom = 0x7f03006b;
        public static int contentPaddingLeft = 0x7f03006c;
        public static int contentPaddingRight = 0x7f03006d;
        public static int contentPaddingTop = 0x7f03006e;
    }

    public static final class color {
        private color() {}

        public static int cardview_dark_background = 0x7f05002c;
        public static int cardview_light_background = 0x7f05002d;
        public static int cardview_shadow_end_color = 0x7f05002e;
        public static int cardview_shadow_start_color = 0x7f05002f;
    }

    public static final class dimen {
        private dimen() {}

        public static int cardview_compat_inset_shadow = 0x7f060051;
        public static int cardview_default_elevation = 0x7f060052;
        public static int cardview_default_radius = 0x7f060053;
    }

    public static final class style {
        private style() {}

        public static int Base_CardView = 0x7f0e000c;
        public static int CardView = 0x7f0e00a4;
        public static int CardView_Dark = 0x7f0e00a5;
        public static int CardView_Light = 0x7f0e00a6;
    }

    public static final class styleable {
        private styleable() {}

        /**
         * Attributes that can be used with a CardView.
         *
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #CardView_android_minWidth android:minWidth}</code></td><td></td></tr>
         * <tr><td><code>{@link #CardView_android_minHeight android:minHeight}</code></td><td></td></tr>
         * <tr><td><code>{@link #CardView_cardBackgroundColor com_gz_torvetor_airplay:cardBackgroundColor}</code></td><td>Specifies the background color for the card.</td></tr>
         * <tr><td><code>{@link #CardView_cardCornerRadius com_gz_torvetor_airplay:cardCornerRadius}</code></td><td>Specifies the corner radius for the card.</td></tr>
         * <tr><td><code>{@link #CardView_cardElevation com_gz_torvetor_airplay:cardElevation}</code></td><td>Specifies the z-axis value for the card.</td></tr>
         * <tr><td><code>{@link #CardView_cardMaxElevation com_gz_torvetor_airplay:cardMaxElevation}</code></td><td>Specifies the maximum z-axis value for the card.</td></tr>
         * <tr><td><code>{@link #CardView_cardPreventCornerOverlap com_gz_torvetor_airplay:cardPreventCornerOverlap}</code></td><td>Specifies whether CardView should add extra padding to content to avoid overlaps with the CardView corners.</td></tr>
         * <tr><td><code>{@link #CardView_cardUseCompatPadding com_gz_torvetor_airplay:cardUseCompatPadding}</code></td><td>Specifies whether CardView should add extra padding on API 20 and lower to account for the larger shadows.</td></tr>
         * <tr><td><code>{@link #CardView_contentPadding com_gz_torvetor_airplay:contentPadding}</code></td><td>Specifies padding for content inside of the card.</td></tr>
         * <tr><td><code>{@link #CardView_contentPaddingBottom com_gz_torvetor_airplay:contentPaddingBottom}</code></td><td>Specifies bottom padding for content inside of the card.</td></tr>
         * <tr><td><code>{@link #CardView_contentPaddingLeft com_gz_torvetor_airplay:contentPaddingLeft}</code></td><td>Specifies left padding for content inside of the card.</td></tr>
         * <tr><td><code>{@link #CardView_contentPaddingRight com_gz_torvetor_airplay:contentPaddingRight}</code></td><td>Specifies right padding for content inside of the card.</td></tr>
         * <tr><td><code>{@link #CardView_contentPaddingTop com_gz_torvetor_airplay:contentPaddingTop}</code></td><td>Specifies top padding for content inside of the card.</td></tr>
         * </table>
         * @see #CardView_android_minWidth
         * @see #CardView_android_minHeight
         * @see #CardView_cardBackgroundColor
         * @see #CardView_cardCornerRadius
         * @see #CardView_cardElevation
         * @see #CardView_cardMaxElevation
         * @see #CardView_cardPreventCornerOverlap
         * @see #CardView_cardUseCompatPadding
         * @see #CardView_contentPadding
         * @see #CardView_contentPaddingBottom
         * @see #CardView_contentPaddingLeft
         * @see #CardView_contentPaddingRight
         * @see #CardView_contentPaddingTop
         */
        public static int[] CardView = {
            0x0101013f, 0x01010140, 0x7f030047, 0x7f030048,
            0x7f030049, 0x7f03004a, 0x7f03004b, 0x7f03004c,
            0x7f03006a, 0x7f03006b, 0x7f03006c, 0x7f03006d,
            0x7f03006e
        };
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#minWidth}
         * attribute's value can be found in the {@link #CardView} array.
         *
         * <p>Related API:</p>
         * <ul>
         *   <li>{@link android.view.View#getMinimumWidth}
         *   <li>{@link android.view.View#setMinimumWidth}
         * </ul>
         *
         * @attr name android:minWidth
         */
        public static int CardView_android_minWidth = 0;
        /**
         * <p>This symbol is the offset where the {@link androidx.cardview.R.attr#minHeight}
         * attribute's value can be found in the {@link #CardView} array.
         *
         * <p>Related API:</p>
         * <ul>
         *   <li>{@link android.view.View#getMinimumHeight}
         *   <li>{@link android.view.View#setMinimumHeight}
         * </ul>
         *
         * @attr name android:minHeight
         */
        public static int CardView_android_minHeight = 1;
        /**
         * <p>Specifies the background color for the card.
         * @attr name com_gz_torvetor_airplay:cardBackgroundColor
         */
        public static int CardView_cardBackgroundColor = 2;
        /**
         * <p>Specifies the corner radius for the card.
         * @attr name com_gz_torvetor_airplay:cardCornerRadius
         */
        public static int CardView_cardCornerRadius = 3;
        /**
         * <p>Specifies the z-axis value for the card.
         * @attr name com_gz_torvetor_airplay:cardElevation
         */
        public static int CardView_cardElevation = 4;
        /**
         * <p>Specifies the maximum z-axis value for the card.
         * @attr name com_gz_torvetor_airplay:cardMaxElevation
         */
        public static int CardView_cardMaxElevation = 5;
        /**
         * <p>Specifies whether CardView should add extra padding to content to avoid overlaps with the CardView corners.
         * @attr name com_gz_torvetor_airplay:cardPreventCornerOverlap
         */
        public static int CardView_cardPreventCornerOverlap = 6;
        /**
         * <p>Specifies whether CardView should add extra padding on API 20 and lower to account for the larger shadows.
         * @attr name com_gz_torvetor_airplay:cardUseCompatPadding
         */
        public static int CardView_cardUseCompatPadding = 7;
        /**
         * <p>Specifies padding for content inside of the card.
         * @attr name com_gz_torvetor_airplay:contentPadding
         */
        public static int CardView_contentPadding = 8;
        /**
         * <p>Specifies bottom padding for content inside of the card.
         * @attr name com_gz_torvetor_airplay:contentPaddingBottom
         */
        public static int CardView_contentPaddingBottom = 9;
        /**
         * <p>Specifies left padding for content inside of the card.
         * @attr name com_gz_torvetor_airplay:contentPaddingLeft
         */
        public static int CardView_contentPaddingLeft = 10;
        /**
         * <p>Specifies right padding for content inside of the card.
         * @attr name com_gz_torvetor_airplay:contentPaddingRight
         */
        public static int CardView_contentPaddingRight = 11;
        /**
         * <p>Specifies top padding for content inside of the card.
         * @attr name com_gz_torvetor_airplay:contentPaddingTop
         */
        public static int CardView_contentPaddingTop = 12;
    }
}
