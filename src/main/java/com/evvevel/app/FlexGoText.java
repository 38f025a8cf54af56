/*
 * Resolves localized strings by key through FlexGoStrings for a context's locale list, and
 * remembers the key and arguments behind each bound TextView text and each view's content
 * description. refresh then walks a view tree and re-resolves every remembered binding under the
 * current locales. Both maps are weak-keyed, so a binding does not keep its view alive.
 */
package com.evvevel.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnevia.flexgo.ui.FlexGoStrings;

import java.util.WeakHashMap;

final class FlexGoText {
    private static final WeakHashMap<TextView, Binding> bindings = new WeakHashMap<>();
    private static final WeakHashMap<View, Binding> descriptions = new WeakHashMap<>();

    private FlexGoText() {
    }

    static String languageTags(Context context) {
        // A null context resolves as "en"; otherwise the full locale list is passed as language
        // tags.
        return context == null
            ? "en"
            : context.getResources().getConfiguration().getLocales().toLanguageTags();
    }

    static String get(Context context, String key, String... arguments) {
        return FlexGoStrings.resolve(languageTags(context), key, arguments);
    }

    static void bind(TextView view, String key, String... arguments) {
        // Binding the same view again replaces its earlier key and arguments.
        bindings.put(view, new Binding(key, arguments));
        view.setText(get(view.getContext(), key, arguments));
    }

    static void describe(View view, String key, String... arguments) {
        descriptions.put(view, new Binding(key, arguments));
        view.setContentDescription(get(view.getContext(), key, arguments));
    }

    /**
     * Walks depth first, updating the description and then the text of each view before its
     * children; views that were never bound are left as they are.
     */
    static void refresh(View root) {
        if (root == null) {
            return;
        }
        Binding described = descriptions.get(root);
        if (described != null) {
            root.setContentDescription(get(root.getContext(), described.key, described.args));
        }
        if (root instanceof TextView) {
            Binding text = bindings.get((TextView) root);
            if (text != null) {
                ((TextView) root).setText(get(root.getContext(), text.key, text.args));
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                refresh(group.getChildAt(index));
            }
        }
    }

    private static final class Binding {
        final String key;
        final String[] args;

        Binding(String key, String[] args) {
            this.key = key;
            // The arguments are copied, so later changes to the caller's array do not alter what
            // refresh resolves.
            this.args = args.clone();
        }
    }
}
