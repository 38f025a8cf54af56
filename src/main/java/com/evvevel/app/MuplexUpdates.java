/*
 * Checks for app updates at most every two days and keeps the best offer in SharedPreferences so
 * it survives restarts. start runs checkIfDue, which either reschedules itself or saves the clocks
 * and starts a background query. The query asks a JSON release manifest and then the updater kit,
 * and both results go through remember on the main thread. The generation counter discards results
 * from stopped or superseded queries. showIfReady shows the stored offer in a dialog, and a
 * non-mandatory offer can be postponed for one interval.
 */
package com.evvevel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.androidnetworking.AndroidNetworking;
import com.zalnevia.flexgo.ui.FlexGoVersionDisplay;
import com.dorrivan.lib.updater.QueryCall;
import com.dorrivan.lib.updater.UpdaterKit;
import com.dorrivan.lib.updater.dialog.AppInfoDialog;
import com.dorrivan.lib.updater.net.model.AppInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MuplexUpdates {
    private static final String TAG = "MuplexUpdates";
    static final long INTERVAL = TimeUnit.DAYS.toMillis(2);

    private final Context context;
    private final SharedPreferences prefs;
    private final int boot;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable timer = this::checkIfDue;
    private boolean active;
    private long generation;
    private Offer offer;
    private AppInfoDialog shown;

    /**
     * A saved offer is restored only if it still passes newer; malformed JSON is ignored and
     * leaves no offer.
     */
    MuplexUpdates(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("muplex_updates", Context.MODE_PRIVATE);
        // The boot count is -1 when the setting is absent, and then remaining always falls back to
        // wall-clock time.
        this.boot = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        String saved = prefs.getString("offer", null);
        if (saved != null) {
            try {
                Offer restored = Offer.restore(new JSONArray(saved));
                if (newer(restored.info)) offer = restored;
            } catch (JSONException ignored) {}
        }
    }

    void start() {
        active = true;
        checkIfDue();
    }

    void stop() {
        active = false;
        // Bumping the generation makes remember drop every result from a query started before this
        // stop.
        generation++;
        main.removeCallbacks(timer);
    }

    // Uses the monotonic clock while still in the same boot, wall-clock time otherwise.
    static long remaining(long wallNow, long elapsedNow, int bootNow,
                          long wallSaved, long elapsedSaved, int bootSaved) {
        // A wall time of 0 means nothing was saved yet, so the check is due immediately.
        if (wallSaved == 0L) return 0L;
        // Example: in the same boot, with elapsedSaved 1000 and elapsedNow 5000, 4000 ms count as
        // passed; after a reboot the wall-clock difference is used, clamped to 0 if the clock went
        // back.
        long elapsed = bootNow >= 0 && bootNow == bootSaved
                && elapsedNow >= elapsedSaved && elapsedSaved >= 0L
                ? elapsedNow - elapsedSaved
                : Math.max(0L, wallNow - wallSaved);
        return Math.max(0L, INTERVAL - elapsed);
    }

    private void checkIfDue() {
        if (!active) return;
        main.removeCallbacks(timer);
        long wallNow = System.currentTimeMillis();
        long elapsedNow = SystemClock.elapsedRealtime();
        long wallSaved = prefs.getLong("wall", 0L);
        int bootSaved = prefs.getInt("boot", -1);
        long delay = remaining(wallNow, elapsedNow, boot, wallSaved,
                prefs.getLong("elapsed", -1L), bootSaved);
        if (delay > 0L) {
            // After a reboot with the wall clock behind the saved time, the clamped difference
            // would stay 0 and the check would never come due. Re-saving the clocks makes the wait
            // count from now instead.
            if (wallNow < wallSaved && (boot < 0 || boot != bootSaved))
                saveClocks(wallNow, elapsedNow).apply();
            main.postDelayed(timer, delay);
            return;
        }
        // Saving the clocks and posting the next timer before querying keeps a failed query from
        // being retried before the next interval.
        saveClocks(wallNow, elapsedNow).apply();
        main.postDelayed(timer, INTERVAL);
        // Only the result of the newest query can pass the generation test in remember.
        long queryGeneration = ++generation;
        new Thread(() -> query(queryGeneration), "Muplex-update-query").start();
    }

    private void query(long queryGeneration) {
        Log.i(TAG, "Checking for a release");
        try {
            URL url = new URL("https://updates.example/download/" + "android-release.json");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try {
                connection.setConnectTimeout(3500);
                connection.setReadTimeout(3500);
                // Redirects are not followed, so a 3xx reply counts as not 200 and the manifest is
                // skipped.
                connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode() == 200) {
                    try (InputStream input = connection.getInputStream()) {
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = input.read(buffer)) != -1) {
                            // The body is capped at 8192 bytes; a larger one throws an IOException
                            // that is caught below and only logged.
                            if (body.size() + read > 8192) throw new IOException("Release manifest too large");
                            body.write(buffer, 0, read);
                        }
                        // websiteOffer may return null, which replaces rejects.
                        remember(queryGeneration, websiteOffer(new JSONObject(
                                new String(body.toByteArray(), StandardCharsets.UTF_8))));
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException | JSONException | RuntimeException error) {
            Log.i(TAG, "WebCast release feed unavailable");
        }
        // The updater kit is asked even when the manifest fetch failed, and its answer competes
        // with the manifest offer through replaces.
        try {
            UpdaterKit.checkAppInfo(new QueryCall() {
                @Override
                public void onSuccess(AppInfo info) {
                    // Offers from the updater kit are always mandatory and not official.
                    remember(queryGeneration, new Offer(info, true, false));
                }

                @Override
                public void onFail(int code, String message) {
                    Log.i(TAG, "No update prompt (query result " + code + ")");
                }
            });
        } catch (RuntimeException error) {
            Log.w(TAG, "Update query unavailable", error);
        }
    }

    /**
     * A missing field throws JSONException. It returns null unless the package matches and sha256
     * is 64 lowercase hex digits. A given fileName must equal the compact version wrapped in the
     * expected name; without one, the name is built from versionCode and sha256. The offer is
     * mandatory unless forceUpdate is the boolean false, so an absent field or the string "false"
     * still makes it mandatory.
     */
    static Offer websiteOffer(JSONObject body) throws JSONException {
        String sha256 = body.getString("sha256");
        String versionName = body.getString("versionName");
        long versionCode = body.getLong("versionCode");
        if (!"com.zalnevia.muplex".equals(body.getString("package"))
                || !sha256.matches("[0-9a-f]{64}")) return null;
        String fileName;
        if (body.has("fileName")) {
            String compactVersion = FlexGoVersionDisplay.compact(versionName);
            fileName = body.getString("fileName");
            if (!compactVersion.matches("[0-9]{2}\\.[0-9]{1,2}\\.[0-9]{1,2}\\.[0-9]{2,}")
                    || !fileName.equals("Muplex-" + compactVersion + ".apk")) return null;
        } else {
            fileName = "Muplex-" + versionCode + "-" + sha256 + ".apk";
        }
        return new Offer(new AppInfo(body.getString("md5"),
                "https://updates.example/download/" + fileName, Long.toString(versionCode), versionName),
                !Boolean.FALSE.equals(body.opt("forceUpdate")), true);
    }

    /**
     * A higher version code always wins. At the same code the candidate wins only if it is
     * official and the current offer is unofficial or differs in mandatory flag or info. Example:
     * an updater-kit offer at some code is replaced by a manifest offer at the same code.
     */
    static boolean replaces(Offer candidate, Offer current) {
        if (candidate == null || !newer(candidate.info)) return false;
        if (current == null) return true;
        int comparison = Long.compare(Long.parseLong(candidate.info.getVersionCode()),
                Long.parseLong(current.info.getVersionCode()));
        if (comparison != 0) return comparison > 0;
        return candidate.official && (!current.official
                || candidate.mandatory != current.mandatory
                || !candidate.info.equals(current.info));
    }

    /**
     * Posting to the main looper keeps offer and shown on one thread. An open dialog is dismissed
     * so that the next showIfReady shows the new offer.
     */
    private void remember(long queryGeneration, Offer candidate) {
        main.post(() -> {
            if (!active || generation != queryGeneration || !replaces(candidate, offer)) return;
            offer = candidate;
            prefs.edit().putString("offer", candidate.serialize().toString()).apply();
            if (shown != null && shown.isShowing()) shown.dismiss();
        });
    }

    /**
     * The editor is returned unapplied so callers choose when to apply it.
     */
    private SharedPreferences.Editor saveClocks(long wall, long elapsed) {
        return prefs.edit().putLong("wall", wall)
                .putLong("elapsed", elapsed).putInt("boot", boot);
    }

    /**
     * Rejects a blank version name, the same literal the dialog shows as the current version, a
     * missing URL, and an md5 that is not 32 hex digits in either case. The URL must be http or
     * https with a host, and the version code must exceed 26120508.
     */
    static boolean newer(AppInfo info) {
        if (info == null || info.getVersionName() == null || info.getVersionName().trim().isEmpty()
                || "26.12.5.08+cNone.release.092443.601aa3e.mod.s-3588".equals(info.getVersionName())
                || info.getUrl() == null
                || info.getMd5() == null || !info.getMd5().matches("(?i)[0-9a-f]{32}")) return false;
        try {
            URI candidate = URI.create(info.getUrl());
            if (!"https".equalsIgnoreCase(candidate.getScheme())
                    && !"http".equalsIgnoreCase(candidate.getScheme())) return false;
            if (candidate.getHost() == null) return false;
            // A non-numeric code throws NumberFormatException, which is an
            // IllegalArgumentException, so it yields false.
            return Long.parseLong(info.getVersionCode()) > 26120508L;
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    /**
     * Returns true when a dialog is showing, whether it was already open or has just been opened.
     * A non-mandatory offer whose code was postponed stays hidden until a full INTERVAL has passed
     * since the postponement.
     */
    boolean showIfReady(MainActivity activity) {
        if (!active || offer == null) return false;
        if (shown != null && shown.isShowing()) return true;
        Offer current = offer;
        if (!current.mandatory && current.info.getVersionCode().equals(prefs.getString("laterCode", ""))
                && remaining(System.currentTimeMillis(), SystemClock.elapsedRealtime(), boot,
                prefs.getLong("laterWall", 0L), prefs.getLong("laterElapsed", -1L),
                prefs.getInt("laterBoot", -1)) > 0L) return false;
        if (!activity.canShowUpdate()) return false;
        AndroidNetworking.initialize(context);
        AppInfoDialog dialog = new AppInfoDialog(activity, current.info, false);
        shown = dialog;
        // Only the same dialog clears the field, so an older dialog's dismissal cannot forget a
        // newer one.
        dialog.setOnDismissListener(ignored -> {
            if (shown == dialog) shown = null;
        });
        dialog.show();
        dialog.setCancelable(!current.mandatory);
        dialog.setCanceledOnTouchOutside(!current.mandatory);
        View later = dialog.findViewById(com.dorrivan.lib.updater.R.id.tv_cancel);
        if (later != null) {
            later.setVisibility(current.mandatory ? View.GONE : View.VISIBLE);
            // The later button cancels the dialog, which fires the cancel listener that records
            // the postponement.
            if (!current.mandatory) later.setOnClickListener(ignored -> dialog.cancel());
        }
        // These timestamps are what the postponement check above passes to remaining.
        if (!current.mandatory) dialog.setOnCancelListener(ignored -> prefs.edit()
                .putString("laterCode", current.info.getVersionCode())
                .putLong("laterWall", System.currentTimeMillis())
                .putLong("laterElapsed", SystemClock.elapsedRealtime())
                .putInt("laterBoot", boot).apply());
        TextView currentVersion = (TextView) dialog.findViewById(com.dorrivan.lib.updater.R.id.tv_version_curr);
        TextView newVersion = (TextView) dialog.findViewById(com.dorrivan.lib.updater.R.id.tv_version_new);
        bindVersion(currentVersion, "26.12.5.08+cNone.release.092443.601aa3e.mod.s-3588");
        bindVersion(newVersion, current.info.getVersionName());
        return true;
    }

    /**
     * Shows the compact version. When it differs from the full one, a long press toggles between
     * the two and a tap restores the short form.
     */
    private static void bindVersion(TextView view, String fullVersion) {
        String shortVersion = FlexGoVersionDisplay.compact(fullVersion);
        view.setText(shortVersion);
        if (shortVersion.equals(fullVersion)) return;
        view.setOnLongClickListener(ignored -> {
            view.setText(fullVersion.contentEquals(view.getText()) ? shortVersion : fullVersion);
            return true;
        });
        view.setOnClickListener(ignored -> view.setText(shortVersion));
    }

    /**
     * official is true only for offers built from the release manifest.
     */
    static final class Offer {
        final AppInfo info;
        final boolean mandatory;
        final boolean official;

        Offer(AppInfo info, boolean mandatory, boolean official) {
            this.info = info;
            this.mandatory = mandatory;
            this.official = official;
        }

        /**
         * Positional order must match the indexes read by restore.
         */
        JSONArray serialize() {
            return new JSONArray().put(info.getMd5()).put(info.getUrl()).put(info.getVersionCode())
                    .put(info.getVersionName()).put(mandatory).put(official);
        }

        /**
         * Arrays without the flags restore as mandatory and unofficial.
         */
        static Offer restore(JSONArray array) throws JSONException {
            return new Offer(new AppInfo(array.getString(0), array.getString(1),
                    array.getString(2), array.getString(3)), array.optBoolean(4, true),
                    array.optBoolean(5, false));
        }
    }
}
