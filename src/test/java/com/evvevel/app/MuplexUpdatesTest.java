/*
 * Checks the app's update prompt end to end. Each test writes an update manifest into a temporary
 * folder and serves that folder from a local UpdateServer on loopback port 443. It then starts
 * MainActivity and casts. An offer with version code 26120901 yields a showing updater dialog with
 * both versions filled in. An offer with 26120401 yields no dialog.
 */
package com.evvevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.evvevel.host.UpdateServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Needs the JVM settings that reach the stand-in update server: jdk.net.hosts.file and the key and
 * trust stores from stubs/updates (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class MuplexUpdatesTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void newerOfferShowsTheUpdateDialogWhenTheUserCasts() throws Exception {
        Dialog dialog = castWithOffer(26120901L, "26.12.9.01+cNone.release.101500.abcdef0.mod.s-3600");
        assertTrue(dialog.isShowing());
        assertEquals("26.12.5.08", ((TextView) dialog.findViewById(
                com.dorrivan.lib.updater.R.id.tv_version_curr)).getText().toString());
        assertEquals("26.12.9.01", ((TextView) dialog.findViewById(
                com.dorrivan.lib.updater.R.id.tv_version_new)).getText().toString());
    }

    @Test
    public void olderOfferShowsNothing() throws Exception {
        // Null means no dialog was created during the cast at all.
        assertNull(castWithOffer(26120401L, "26.12.4.01+cNone.release.101500.abcdef0.mod.s-3500"));
    }

    private Dialog castWithOffer(long versionCode, String versionName) throws Exception {
        // Cuts at the first '+' to get the compact version used in the apk file name. A name
        // without '+' makes indexOf return -1, and substring then throws.
        String compact = versionName.substring(0, versionName.indexOf('+'));
        Files.writeString(new File(folder.getRoot(), "android-release.json").toPath(), new JSONObject()
                .put("package", "com.zalnevia.muplex").put("versionCode", versionCode)
                .put("versionName", versionName).put("md5", "0123456789abcdef0123456789abcdef")
                .put("sha256", "ab".repeat(32)).put("fileName", "Muplex-" + compact + ".apk")
                .put("forceUpdate", false).toString());
        // The server closes once onCast returns, so the query and the cast both happen inside this
        // block. The dialog is read afterwards.
        try (UpdateServer ignored = new UpdateServer(folder.getRoot(),
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443))) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup()
                    .windowFocusChanged(true).get();
            // Waits up to 10 s for each thread named as the update query, so its answer is in
            // before the cast. If no such thread is running, the loop does nothing.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if ("Muplex-update-query".equals(thread.getName())) thread.join(10_000);
            }
            // Runs whatever is queued on the main looper, including anything posted when the query
            // ended, before the cast.
            shadowOf(Looper.getMainLooper()).idle();
            FlexGoExperienceController.obtain(activity).onCast();
        }
        return ShadowDialog.getLatestDialog();
    }
}
