package com.zalnevia.flexgo.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.evvevel.host.NoInfiniteAnimations
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Compose test helpers without ui-test: every AndroidComposeView (activity, dialogs, popups) is recorded. */
object Ui {
    val roots = mutableListOf<ViewRootForTest>()

    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    fun install() {
        roots.clear()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        NoInfiniteAnimations.install()
    }

    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    fun uninstall() {
        ViewRootForTest.onViewCreatedCallback = null
        WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware)
        roots.clear()
    }

    // Like ui-test's waitForIdle, each frame also measures and lays out every root.
    fun idle(frames: Int = 10) = repeat(frames) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        live().forEach { it.measureAndLayoutForTest() }
    }

    private fun live() = roots.filter { it.view.isAttachedToWindow }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    private fun label(n: SemanticsNode) = (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).joinToString(" ")

    fun texts(): List<String> = live().flatMap { root -> all(root.semanticsOwner.unmergedRootSemanticsNode).map(::label) }

    /** The root and merged node whose text or description contains [text]; exact and clickable ones first. */
    fun find(text: String): Pair<ViewRootForTest, SemanticsNode> =
        live().flatMap { root -> all(root.semanticsOwner.rootSemanticsNode).filter { text in label(it) }.map { root to it } }
            .sortedWith(compareBy({ label(it.second) != text }, { SemanticsActions.OnClick !in it.second.config })).firstOrNull()
            ?: error("no node with '$text'; texts: ${texts()}")

    /** A tap at the centre of the node with [text], so a disabled node ignores it as on a device. */
    fun click(text: String) {
        val (root, node) = find(text)
        touch(root, listOf(node.boundsInRoot.center, node.boundsInRoot.center))
    }

    /** One finger down at the first point, through the others, and up at the last, 16 ms apart. */
    fun touch(root: ViewRootForTest, points: List<Offset>) {
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { index, point ->
            val action = when (index) {
                0 -> MotionEvent.ACTION_DOWN
                points.lastIndex -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, point.x, point.y, 0)
            root.view.dispatchTouchEvent(event)
            event.recycle()
            idle(1)
        }
        idle()
    }

    /** Draws a window's root view into a bitmap and writes it as PNG. */
    fun snapshot(view: View, file: File): Bitmap {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bitmap
    }
}
