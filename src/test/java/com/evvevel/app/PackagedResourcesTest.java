/*
 * Checks that resources packaged for the app resolve through the committed R classes of the app
 * and its libraries. It covers a string's text, entry names for anim, drawable and attr ids, and
 * the updater dialog layout inflated with its views.
 */
package com.evvevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The res packaged by aapt reach the app under the ids of the committed R classes. */
@RunWith(RobolectricTestRunner.class)
public class PackagedResourcesTest {
    @Test public void committedIdsResolve() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("Starting Muplex…", app.getString(R.string.startup_loading));
        // getResourceEntryName gives the name part of the id's entry, so an id that points at
        // another resource shows up as a different name.
        assertEquals("flexgo_open_enter", app.getResources().getResourceEntryName(R.anim.flexgo_open_enter));
        assertEquals("ic_retry", app.getResources().getResourceEntryName(com.zalnevia.flexgo.ui.R.drawable.ic_retry));
        assertEquals("cardCornerRadius", app.getResources().getResourceEntryName(androidx.cardview.R.attr.cardCornerRadius));

        View dialog = LayoutInflater.from(app).inflate(com.dorrivan.lib.updater.R.layout.dialog_app_info, null);
        assertTrue(dialog.findViewById(com.dorrivan.lib.updater.R.id.tv_version_curr) instanceof TextView);
        assertTrue(dialog.findViewById(com.dorrivan.lib.updater.R.id.tv_version_new) instanceof TextView);
        assertTrue(dialog.findViewById(com.dorrivan.lib.updater.R.id.tv_cancel) != null);
        // CardView reads its attributes through the committed androidx.cardview.R
        float density = app.getResources().getDisplayMetrics().density;
        // The expected radius is 12 times the screen density, for example 24 px at density 2.0,
        // within 0.01.
        assertEquals(12 * density, ((CardView) dialog).getRadius(), 0.01f);
    }
}
