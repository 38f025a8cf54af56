package com.evvevel.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.PermissionEnforcer;
import android.os.RemoteException;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

/**
 * Stand-in for the device's own screens that a person answers for the app, which have no activity on this host: the
 * runtime-permission dialog (answered Allow: what was asked is granted and the result reaches the activity as the
 * system delivers it), the screen-capture consent (answered "Start now": RESULT_OK with a projection of the device's
 * screen), the draw-over-other-apps settings (allowed, then back to the app) and the document picker, which stays
 * open until the person picks a file of this machine (`pick PATH`). `share PATH` is another app sharing such a file
 * with the app. Files reach the app as content:// Uris of the device's documents provider ({@link Documents}).
 */
public final class SystemScreens {
    static final String AUTHORITY = "com.evvevel.host.documents";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> picking;
    private Intent picker;

    /** The device's documents provider is there from the start. */
    public SystemScreens() {
        Robolectric.setupContentProvider(Documents.class, AUTHORITY);
    }

    /**
     * Answers a screen of the system that the caller (the activity on top) started, as a person does; false when the
     * intent names none of them.
     */
    public boolean started(ActivityController<? extends Activity> caller, Intent intent) {
        if (caller == null) return false;
        String action = String.valueOf(intent.getAction());
        if (action.equals(PackageManager.ACTION_REQUEST_PERMISSIONS)) {
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            shadowOf(app).grantPermissions(names);
            int[] granted = new int[names.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            Intent result = new Intent().putExtras(intent).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, granted);
            answer(caller, intent, Activity.RESULT_OK, result, false);
        } else if (intent.getComponent() != null && intent.getComponent().equals(
                app.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent())) {
            Bundle grant = new Bundle();
            grant.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Projection(app).asBinder());
            answer(caller, intent, Activity.RESULT_OK, new Intent().putExtras(grant), false);
        } else if (action.equals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)) {
            ShadowSettings.setCanDrawOverlays(true);
            // Settings sets no result; the app learns of the change on its return.
            answer(caller, intent, Activity.RESULT_CANCELED, null, true);
        } else if (action.equals(Intent.ACTION_OPEN_DOCUMENT) || action.equals(Intent.ACTION_GET_CONTENT)) {
            caller.windowFocusChanged(false).pause().stop();
            picking = caller;
            picker = intent;
        } else {
            return false;
        }
        return true;
    }

    /** "pick PATH" answers the open document picker; "share PATH" hands the file to the app as another app's share. */
    public String command(String line, Consumer<Intent> launcher) {
        String[] words = line.trim().split("\\s+", 2);
        File file = new File(words.length < 2 ? "" : words[1]).getAbsoluteFile();
        if (!file.isFile()) return "error no such file: " + file;
        if (words[0].equals("pick")) return pick(file);
        launcher.accept(share(file));
        return "shared " + document(file);
    }

    /** The person picks the file in the open document picker; the app gets it on its return. */
    public String pick(File file) {
        if (picking == null) return "error no document picker open";
        ActivityController<? extends Activity> caller = picking;
        picking = null;
        caller.restart();
        shadowOf(caller.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(document(file)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        caller.resume().windowFocusChanged(true);
        return "picked " + document(file);
    }

    /** The ACTION_SEND of another app that shares the file with this one. */
    public static Intent share(File file) {
        return new Intent(Intent.ACTION_SEND).setType(Documents.type(file))
                .putExtra(Intent.EXTRA_STREAM, document(file)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** The documents provider's Uri of a file of this machine. */
    public static Uri document(File file) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, file.getAbsolutePath());
    }

    /** The screen covers the caller (a dialog only pauses it), then the result comes back before it resumes. */
    private static void answer(ActivityController<? extends Activity> caller, Intent request, int code, Intent data,
            boolean fullScreen) {
        caller.windowFocusChanged(false).pause();
        if (fullScreen) caller.stop().restart();
        shadowOf(caller.get()).receiveResult(request, code, data);
        caller.resume().windowFocusChanged(true);
    }

    /** The device's documents provider: a document is a file of this machine, its id the file's path. */
    public static class Documents extends ContentProvider {
        @Override public boolean onCreate() {
            return true;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public String getType(Uri uri) {
            return type(file(uri));
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            File file = file(uri);
            String[] columns = projection != null ? projection : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].equals(OpenableColumns.DISPLAY_NAME) ? file.getName()
                        : columns[i].equals(OpenableColumns.SIZE) ? file.length() : null;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        private static File file(Uri uri) {
            return new File(DocumentsContract.getDocumentId(uri));
        }

        /** The MIME type by the file's name, as the machine's mime.types gives it. */
        static String type(File file) {
            try {
                String type = Files.probeContentType(file.toPath());
                return type != null ? type : "application/octet-stream";
            } catch (IOException e) {
                return "application/octet-stream";
            }
        }
    }

    /** The device's screen projection that the consent grants; stopping it tells the app, as the system does. */
    private static final class Projection extends IMediaProjection.Stub {
        private IMediaProjectionCallback callback;

        Projection(Context context) {
            super(new PermissionEnforcer(context));
        }

        @Override public void start(IMediaProjectionCallback callback) {
            this.callback = callback;
        }

        @Override public void stop() throws RemoteException {
            if (callback != null) callback.onStop();
            callback = null;
        }

        @Override public boolean canProjectAudio() {
            return true;
        }

        // The rest of the interface has no caller on this device.
        @Override public boolean canProjectVideo() {
            return true;
        }

        @Override public boolean canProjectSecureVideo() {
            return false;
        }

        @Override public int applyVirtualDisplayFlags(int flags) {
            return flags;
        }

        @Override public void registerCallback(IMediaProjectionCallback callback) {
        }

        @Override public void unregisterCallback(IMediaProjectionCallback callback) {
        }

        @Override public android.app.ActivityOptions.LaunchCookie getLaunchCookie() {
            return null;
        }

        @Override public int getTaskId() {
            return -1;
        }

        @Override public void setLaunchCookie(android.app.ActivityOptions.LaunchCookie cookie) {
        }

        @Override public void setTaskId(int id) {
        }

        @Override public boolean isValid() {
            return callback != null;
        }

        @Override public void notifyVirtualDisplayCreated(int displayId) {
        }
    }
}
