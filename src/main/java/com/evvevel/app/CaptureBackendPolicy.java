/*
 * Picks which of three screen-capture backends to try, and which to fall back to after a failure.
 * It also probes the device for capture permissions, a platform signature and the screenrecord
 * executable. The result of each probe is passed as a flag to the selection methods.
 */
package com.evvevel.app;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

final class CaptureBackendPolicy {
    enum Tier {
        DISPLAY_MANAGER_MEDIACODEC,
        FIRMWARE_SCREENRECORD_AUDIORECORD,
        MEDIA_PROJECTION
    }

    static final String CAPTURE_VIDEO_OUTPUT = "android.permission.CAPTURE_VIDEO_OUTPUT";
    static final String CAPTURE_AUDIO_OUTPUT = "android.permission.CAPTURE_AUDIO_OUTPUT";
    static final String SCREENRECORD_PATH = "/system/bin/screenrecord";

    private CaptureBackendPolicy() {}

    static boolean supportsSingleApp(Tier tier) {
        // Only the media projection tier can capture a single app.
        return tier == Tier.MEDIA_PROJECTION;
    }

    static Tier selectInitial(
            boolean displayPrivileged,
            boolean displayRuntimeGranted,
            boolean screenRecordAvailable,
            boolean audioRuntimeGranted) {
        // Flags (true, false, any, any) pick the display tier; (false, any, true, false) picks
        // screenrecord; every other combination picks media projection.
        if (displayPrivileged && !displayRuntimeGranted) {
            return Tier.DISPLAY_MANAGER_MEDIACODEC;
        }
        if (screenRecordAvailable && !audioRuntimeGranted) {
            return Tier.FIRMWARE_SCREENRECORD_AUDIORECORD;
        }
        return Tier.MEDIA_PROJECTION;
    }

    static Tier fallbackAfterFailure(
            Tier failed,
            boolean canLaunchScreenRecord,
            boolean projectionGranted) {
        // Only a failed display tier can step to screenrecord; any other failure, or granted
        // projection, goes to media projection.
        if (failed == Tier.DISPLAY_MANAGER_MEDIACODEC && canLaunchScreenRecord && !projectionGranted) {
            return Tier.FIRMWARE_SCREENRECORD_AUDIORECORD;
        }
        return Tier.MEDIA_PROJECTION;
    }

    static boolean hasDisplayManagerPermission(Context context) {
        return context != null && context.checkSelfPermission(CAPTURE_VIDEO_OUTPUT)
                        == PackageManager.PERMISSION_GRANTED;
    }

    static boolean hasPlatformSignature(Context context) {
        if (context == null) return false;
        try {
            // This compares the app's signature with the system "android" package; any runtime
            // exception counts as no match.
            return context.getPackageManager().checkSignatures("android", context.getPackageName())
                    == PackageManager.SIGNATURE_MATCH;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    static boolean hasFirmwareScreenRecord(Context context) {
        // The executable is considered only if the app holds the video capture permission or the
        // platform signature.
        if (context == null || (!hasDisplayManagerPermission(context) && !hasPlatformSignature(context))) return false;
        File executable = new File(SCREENRECORD_PATH);
        return executable.isFile() && executable.canExecute();
    }

}
