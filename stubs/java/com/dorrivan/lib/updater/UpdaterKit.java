// Stand-in for the updater library's UpdaterKit (com.dorrivan.lib.updater, not served): the query
// reads the release feed of the app's update server and hands its offer back through QueryCall;
// the download URL is the feed's "url", else its "fileName" beside the feed.
package com.dorrivan.lib.updater;

import com.dorrivan.lib.updater.net.model.AppInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdaterKit {
    private static final String FEED = "https://updates.example/download/android-release.json";

    private UpdaterKit() {}

    public static void checkAppInfo(QueryCall call) {
        JSONObject body;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(FEED).openConnection();
            try {
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                int code = connection.getResponseCode();
                if (code != 200) {
                    call.onFail(code, connection.getResponseMessage());
                    return;
                }
                try (InputStream input = connection.getInputStream()) {
                    body = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
                }
            } finally {
                connection.disconnect();
            }
            String url = body.has("url") ? body.getString("url")
                    : new URL(new URL(FEED), body.getString("fileName")).toString();
            call.onSuccess(new AppInfo(body.getString("md5"), url,
                    body.getString("versionCode"), body.getString("versionName")));
        } catch (IOException | JSONException e) {
            call.onFail(0, String.valueOf(e));
        }
    }
}
