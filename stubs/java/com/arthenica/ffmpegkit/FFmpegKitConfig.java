// Stand-in for ffmpeg-kit's FFmpegKitConfig (com.arthenica:ffmpeg-kit, not served): runs sessions
// as Debian ffmpeg/ffprobe processes. Debian's build has no saf protocol, so a saf parameter names
// the content of its Uri (the file of a file:// Uri, else a cache copy of the ContentResolver
// stream, deleted after the run), and a run reads it through the file protocol instead.
package com.arthenica.ffmpegkit;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sessions run as separate ffmpeg or ffprobe processes started through ProcessBuilder on the
 * calling thread, unlike ffmpeg-kit, which runs them inside the app's own process through its
 * native library; cancel here ends the session by destroying that process.
 */
public class FFmpegKitConfig {
    private static final AtomicInteger SAF_IDS = new AtomicInteger(1);
    private static final Map<String, File> SAF = new ConcurrentHashMap<>();
    private static final Set<File> COPIES = ConcurrentHashMap.newKeySet();
    private static final Map<Long, AbstractSession> RUNNING = new ConcurrentHashMap<>();

    private FFmpegKitConfig() {}

    public static String getSafParameterForRead(Context context, Uri uri) {
        String name = uri.getLastPathSegment();
        String extension = name != null && name.matches(".*\\.\\w{1,8}")
                ? name.substring(name.lastIndexOf('.')) : "";
        String parameter = "saf:" + SAF_IDS.getAndIncrement() + extension;
        if ("file".equals(uri.getScheme())) {
            SAF.put(parameter, new File(uri.getPath()));
            return parameter;
        }
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("no stream");
            File copy = File.createTempFile("saf-", extension, context.getCacheDir());
            Files.copy(input, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            COPIES.add(copy);
            SAF.put(parameter, copy);
            return parameter;
        } catch (IOException | SecurityException e) {
            throw new IllegalArgumentException("Failed to open " + uri, e);
        }
    }

    public static void ffmpegExecute(FFmpegSession session) {
        run("ffmpeg", session);
    }

    static void run(String program, AbstractSession session) {
        List<String> command = new ArrayList<>();
        List<File> copies = new ArrayList<>();
        command.add(program);
        String[] arguments = session.arguments;
        for (int i = 0; i < arguments.length; i++) {
            File file = SAF.remove(arguments[i]);
            if (file != null && COPIES.remove(file)) copies.add(file);
            if (file != null) command.add(file.getPath());
            else if (i > 0 && "-protocol_whitelist".equals(arguments[i - 1]))
                command.add(arguments[i].replaceAll("\\bsaf\\b", "file"));
            else command.add(arguments[i]);
        }
        RUNNING.put(session.sessionId, session);
        try {
            Process process;
            synchronized (session) {
                if (session.cancelled) {
                    session.returnCode = new ReturnCode(255);
                    return;
                }
                process = session.process = new ProcessBuilder(command).redirectErrorStream(true).start();
            }
            process.getOutputStream().close();
            session.output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int exit = process.waitFor();
            synchronized (session) {
                session.returnCode = new ReturnCode(session.cancelled ? 255 : exit);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(program + " unavailable", e);
        } catch (InterruptedException e) {
            session.process.destroy();
            Thread.currentThread().interrupt();
        } finally {
            RUNNING.remove(session.sessionId);
            for (File copy : copies) copy.delete();
        }
    }

    static void cancel(long sessionId) {
        AbstractSession session = RUNNING.get(sessionId);
        if (session == null) return;
        synchronized (session) {
            session.cancelled = true;
            if (session.process != null) session.process.destroy();
        }
    }
}
