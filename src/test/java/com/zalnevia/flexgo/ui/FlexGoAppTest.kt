/*
 * Renders FlexGoApp inside a FlexGoHostView on a Robolectric activity at 800x480 dp with native
 * graphics, and drives it through the Ui helpers. Each test renders one FlexGoSnapshot, then taps
 * or drags and checks what reached the FlexGoActions stub. The stub records only the actions these
 * tests check. For wall edits it records the scene JSON itself, which the wall test parses to find
 * where the right screen ended up.
 */
package com.zalnevia.flexgo.ui

import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** FlexGoApp as FlexGoHostView hosts it, fed snapshots and answering through FlexGoActions. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FlexGoAppTest {
    private val calls = mutableListOf<String>()
    private val actions = object : FlexGoActions {
        override fun onChooseSource(kind: String) { calls += "source:$kind" }
        override fun onToggleDevice(id: String) { calls += "toggle:$id" }
        override fun onOrientation(orientation: String) = Unit
        override fun onVideoMode(mode: String) = Unit
        override fun onAdvancedDiagnostics() = Unit
        override fun onWallChanged(sceneJson: String) { calls += sceneJson }
        override fun onWallPlay() { calls += "play" }
        override fun onCast() = Unit
        override fun onReplay() = Unit
        override fun onStop() = Unit
        override fun onWall() = Unit
        override fun onBack() { calls += "back" }
        override fun onNetworkInfo() = Unit
    }

    /**
     * Ui records every Compose root created during the test; tearDown clears that hook so roots
     * don't carry into the next test.
     */
    @Before fun setUp() = Ui.install()

    @After fun tearDown() = Ui.uninstall()

    /**
     * Builds and resumes a bare activity, then renders the snapshot with the same actions object.
     * Ten 16 ms frames follow, so the composition settles before any lookup.
     */
    private fun show(snapshot: FlexGoSnapshot): FlexGoHostView {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val host = FlexGoHostView(activity, actions)
        activity.setContentView(host)
        host.renderChannel(snapshot, actions, null)
        Ui.idle()
        return host
    }

    @Test
    fun homeShowsDevicesAndTapReachesToggle() {
        val host = show(
            FlexGoSnapshot(
                page = "QUICK", deviceName = "Lounge", networkName = "HomeWiFi", networkKind = "wifi",
                localIp = "10.0.0.20", dockMode = "LIVE", appVersion = "26.12.5.08+cNone.release.092443.601aa3e.mod.s-3588",
                devices = listOf(
                    FlexGoDevice("tv-1", "Living room TV", "10.0.0.31", 1920, 1080, false, false),
                    FlexGoDevice("pad-2", "Kitchen tablet", "10.0.0.32", 1280, 800, false, true),
                ),
            ),
        )
        // All visible texts and content descriptions are joined, so each check is a substring
        // search; only the leading part of appVersion is looked for.
        val texts = Ui.texts().joinToString("\n")
        listOf("Lounge", "26.12.5.08", "HomeWiFi", "Living room TV", "Kitchen tablet", "Casting", "Mirror")
            .forEach { assertTrue("$it in $texts", it in texts) }
        Ui.click("Kitchen tablet")
        Ui.click("Living room TV")
        // The busy tablet refuses the tap; the TV's tap reaches the controller.
        assertEquals(listOf("toggle:tv-1"), calls)
        val shot = Ui.snapshot(host, File("target/screens/home.png"))
        // The pixel two rows down at mid-width must be exactly this colour; the whole frame is
        // also written as a PNG under target/screens.
        assertEquals(Color.rgb(0x10, 0x28, 0x43), shot.getPixel(shot.width / 2, 2))
    }

    @Test
    fun wallEditorDragsSnapsNudgesUndoesAndPlays() {
        val screens = listOf(WallScreen("tv-1", "Left", 1, 1920, 1080), WallScreen("tv-2", "Right", 2, 1920, 1080))
        val document = WallDocument.initial(screens, 1920, 1080)
        show(FlexGoSnapshot(page = "WALL", sourceKind = "VIDEO", wallDocument = document))
        // Wall units to canvas pixels, as WallViewport.fit frames the document (28 dp margins).
        val (root, canvas) = Ui.find("Wall layout")
        // The document is fitted into the canvas less a 28 dp margin on each side, hence 56 dp
        // converted by the display density.
        val margin = 56.0 * root.view.resources.displayMetrics.density
        val bounds = document.bounds()
        val scale = minOf((canvas.size.width - margin) / bounds.width, (canvas.size.height - margin) / bounds.height)
        // The right screen's centre in root pixels is the wall point (2880, 540): 1920 plus half
        // of 1920 across, and half of 1080 down. It is taken relative to the bounds centre and
        // scaled about the canvas centre.
        val right = canvas.positionInRoot + Offset(
            (canvas.size.width / 2.0 + (2880 - bounds.x - bounds.width / 2) * scale).toFloat(),
            (canvas.size.height / 2.0 + (540 - bounds.y - bounds.height / 2) * scale).toFloat(),
        )
        // The second tile's screen x in the latest scene JSON sent through onWallChanged.
        fun rightX() = JSONObject(calls.last { it.startsWith("{") }).getJSONArray("tiles").getJSONObject(1)
            .getJSONObject("screen").getDouble("x")

        Ui.touch(root, listOf(right, right)) // a tap on its centre selects the right screen
        // Steps pass the touch slop, and the last point repeats so the move lands before the finger lifts.
        val left = right - Offset(80f, 0f)
        Ui.touch(root, listOf(right, right - Offset(40f, 0f), left, left))
        // An 80 px drag moves the screen 80/scale wall units. With scale 0.25, for example, that
        // is 320 units, from 1920 to 1600; one unit of tolerance covers rounding.
        assertEquals(1920 - 80 / scale, rightX(), 1.0)
        Ui.touch(root, listOf(left, left + Offset(40f, 0f), right - Offset(5f, 0f), right - Offset(5f, 0f)))
        // 5 px short of the left screen's edge, the drag snaps onto it.
        assertEquals(1920.0, rightX(), 0.0)

        val arrow = Ui.find("Move right").second.boundsInRoot.center
        Ui.touch(root, listOf(arrow, arrow))
        val nudged = rightX()
        // The step size isn't fixed here, so the Undo and Redo checks compare against this
        // measured value.
        assertTrue("nudged to $nudged", nudged > 1920.0)
        Ui.click("Undo")
        assertEquals(1920.0, rightX(), 0.0)
        Ui.click("Redo")
        assertEquals(nudged, rightX(), 0.0)

        Ui.click("Play")
        assertEquals("play", calls.last())
        // The scene sent just before play must hold the nudged position.
        assertEquals(nudged, JSONObject(calls[calls.size - 2]).getJSONArray("tiles").getJSONObject(1)
            .getJSONObject("screen").getDouble("x"), 0.0)
    }
}
