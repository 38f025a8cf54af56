/*
 * Turns a portrait or landscape string, either signalled or inferred from width and height, into a
 * pair of request numbers for a wrapped ViewerOrientationPolicy, which holds all the state. Every
 * instance method delegates to that object, so calls to update, applied and restoreSaved reach it
 * in the order the caller makes them.
 */
package com.evvevel.app;

/**
 * Stateful bridge from one observed Presenter-owned request to rotation truth.
 */
final class PresenterOrientationPolicy {
    static final String PORTRAIT = "portrait", LANDSCAPE = "landscape";
    private final ViewerOrientationPolicy ownership;
    PresenterOrientationPolicy(int currentRequest, int safeUnmanagedRequest) { ownership = new ViewerOrientationPolicy(currentRequest, safeUnmanagedRequest); }
    static boolean valid(String value) { return LANDSCAPE.equals(value) || PORTRAIT.equals(value); }
    static String choose(String signalled, int width, int height) {
        if (valid(signalled)) return signalled;
        // An invalid or missing signal falls back to size: 1920x1080 gives landscape, while
        // 1080x1920 and a square 100x100 both give portrait.
        return width > height ? LANDSCAPE : PORTRAIT;
    }
    static boolean matches(String value, int width, int height) {
        // Zero, negative or square sizes never match, so a portrait chosen for a square frame is
        // not confirmed here.
        if (!valid(value) || width <= 0 || height <= 0 || width == height) return false;
        return LANDSCAPE.equals(value) ? width > height : height > width;
    }

    int update(boolean active, boolean override, String value, int currentRequest) {
        boolean landscape = LANDSCAPE.equals(value);
        // An invalid value is passed as inactive, and it still yields the portrait pair (1 then
        // 2), because only an exact landscape string selects 2 then 1.
        return ownership.update(active && valid(value), override, landscape ? 2 : 1,
                landscape ? 1 : 2,
                currentRequest);
    }
    void applied(int request) { ownership.applied(request); }
    void restoreSaved(int request) { ownership.restoreSaved(request); }
    boolean needsRestore() { return ownership.needsRestore(); }
    int originalRequest() { return ownership.originalRequest(); }
}
