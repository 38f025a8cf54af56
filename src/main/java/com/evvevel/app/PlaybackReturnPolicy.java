/*
 * Keeps two optional return targets: a watch page that is set once and consumed by finishWatch,
 * and a source page whose lifetime follows playback observations. The source is armed by
 * beginSource and marked dispatched. After that, observeSource may record a playback token and
 * later cancel the source.
 */
package com.evvevel.app;

/**
 * Owner of every browser-originated playback return target: a watch page and
 * a source page that is cancelled once a start/idle state is observed.
 */
final class PlaybackReturnPolicy {
    static final class Page {
        final String name;
        final int scrollY;
        Page(String pageName, int scroll) {
            // Any page name other than presenter or demo falls back to home, and a negative scroll
            // becomes 0.
            this.name = "presenter".equals(pageName) || "demo".equals(pageName)
                    ? pageName : "home";
            this.scrollY = Math.max(0, scroll);
        }
    }

    private Page watch;
    private Page source;
    private long sourceToken;
    private boolean sourceDispatched;

    void beginWatch(String pageName, int scrollY) {
        // Only the first watch target is kept until it is finished or cancelled.
        if (watch == null) watch = new Page(pageName, scrollY);
    }

    Page watchPage() { return watch; }

    Page finishWatch() {
        Page result = watch;
        watch = null;
        return result;
    }

    void cancelWatch() { watch = null; }

    void beginSource(String pageName, int scrollY) {
        source = new Page(pageName, scrollY);
        sourceToken = 0;
        sourceDispatched = false;
    }

    void sourceDispatched() {
        if (source != null) sourceDispatched = true;
    }

    Page sourcePage() { return source; }

    long sourceToken() { return sourceToken; }

    boolean dispatched() { return sourceDispatched; }

    void restoreSource(String pageName, int scrollY, long token, boolean dispatched) {
        beginSource(pageName, scrollY);
        sourceToken = Math.max(0, token);
        sourceDispatched = dispatched;
    }

    Page cancelSource() {
        Page result = source;
        source = null;
        sourceToken = 0;
        sourceDispatched = false;
        return result;
    }

    /**
     * Cancels only after the source has been dispatched; before that,
     * observations leave the source untouched.
     */
    Page observeSource(boolean authoritativelyStartedOrIdle, long observedToken) {
        if (source == null || !sourceDispatched) return null;
        if (observedToken < 0) return null;
        // A nonzero token that differs from the recorded one drops the source and returns nothing.
        if (observedToken > 0 && sourceToken > 0 && observedToken != sourceToken) {
            cancelSource();
            return null;
        }
        if (authoritativelyStartedOrIdle && observedToken > 0) sourceToken = observedToken;
        // For example, with token 7 recorded, a later non-start observation carrying 0 or 7
        // returns the source page. Without a recorded token, the source stays.
        if (!authoritativelyStartedOrIdle && sourceToken > 0) return cancelSource();
        return null;
    }
}
