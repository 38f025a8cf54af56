/*
 * Hosts a Compose UI inside a FrameLayout and feeds it from outside callers. The snapshot, actions
 * and preview view are Compose state, so setting them through render, setPreview or renderChannel
 * recomposes the content built in the ComposeView. render and setPreview use post to make the
 * write on the main thread when called from another thread. The content decodes the poster bytes,
 * reads the current locale tags, and moves the optional preview View into an embedded FrameLayout.
 */
package com.zalnevia.flexgo.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.viewinterop.AndroidView

class FlexGoHostView(
    context: Context,
    initialActions: FlexGoActions,
) : FrameLayout(context) {
    private var actions by mutableStateOf(initialActions)
    private var snapshot by mutableStateOf(FlexGoSnapshot())
    private var previewView: View? by mutableStateOf(null)

    private val composition = ComposeView(context).apply {
        // The composition is disposed when this view detaches from its window or is released from
        // a pool.
        setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool)
        setContent {
            val configuration = LocalConfiguration.current
            // Comma-separated BCP 47 tags of the configuration's locale list, such as
            // "fr-FR,en-US", which FlexGoApp receives as its language tags.
            val languageTags = configuration.locales.toLanguageTags()
            // Decoded once per poster byte array; undecodable data yields no image.
            val posterImage = remember(snapshot.posterBytes) {
                // Null when there are no poster bytes, when decodeByteArray returns null, or when
                // decoding throws.
                snapshot.posterBytes?.let {
                    runCatching {
                        BitmapFactory.decodeByteArray(
                            it,
                            0,
                            it.size,
                        )?.asImageBitmap()
                    }.getOrNull()
                }
            }
            FlexGoApp(
                snapshot = snapshot,
                actions = actions,
                languageTags = languageTags,
                posterImage = posterImage,
            ) {
                previewView?.let { preview ->
                    AndroidView(
                        factory = { FrameLayout(it) },
                        modifier = Modifier.fillMaxSize(),
                        update = { host ->
                            // Move the preview into this host unless it is already its only child.
                            if (host.childCount != 1 || host.getChildAt(0) != preview) {
                                (preview.parent as? ViewGroup)?.removeView(preview)
                                host.removeAllViews()
                                host.addView(
                                    preview,
                                    LayoutParams(
                                        LayoutParams.MATCH_PARENT,
                                        LayoutParams.MATCH_PARENT,
                                    ),
                                )
                            }
                        },
                    )
                }
            }
        }
    }

    init {
        addView(
            composition,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            ),
        )
    }

    fun renderChannel(
        next: FlexGoSnapshot,
        current: FlexGoActions,
        preview: View?,
    ) {
        actions = current
        previewView = preview
        render(next)
    }

    fun render(next: FlexGoSnapshot) {
        // Off the main thread, the write is posted to this view's queue, so it takes effect only
        // after this call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            snapshot = next
        } else {
            post { snapshot = next }
        }
    }

    fun setPreview(view: View?) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            previewView = view
        } else {
            post { previewView = view }
        }
    }

    fun setForeground(@Suppress("UNUSED_PARAMETER") foreground: Boolean) {
    }
}
