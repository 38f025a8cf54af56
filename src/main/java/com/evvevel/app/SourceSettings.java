/*
 * Holds an immutable pair of experience (speed or quality) and scale (crowd or adaptive). resolve
 * lays valid explicit values over the existing settings. It falls back to the legacy mode and
 * preference only when neither new value is valid. legacyMode and legacyPreference map the pair
 * back to those older values, and equality compares both fields.
 */
package com.evvevel.app;

/** Source experience and scale settings, with mapping to the legacy mode and preference. */
final class SourceSettings {
    static final String QUALITY = "quality", SPEED = "speed", CROWD = "crowd", ADAPTIVE = "adaptive";
    static final String EXTRA_EXPERIENCE = "experience", EXTRA_SCALE = "scale";
    static final SourceSettings DEFAULT = new SourceSettings(QUALITY, ADAPTIVE);
    final String experience, scale;

    private SourceSettings(String experience, String scale) {
        this.experience = experience; this.scale = scale;
    }

    static SourceSettings resolve(SourceSettings existing, String mode, String preference,
                                  String experience, String scale) {
        SourceSettings current = existing == null ? DEFAULT : existing;
        // On the legacy path preference is applied first and mode overrides it. Example:
        // preference "smooth" with mode "quality" yields DEFAULT.
        if (!validExperience(experience) && !validScale(scale)) {
            if ("clear".equals(preference)) current = DEFAULT;
            else if ("smooth".equals(preference)) current = new SourceSettings(SPEED, CROWD);
            if (CROWD.equals(mode)) current = new SourceSettings(SPEED, CROWD);
            else if (QUALITY.equals(mode) || "auto".equals(mode)) current = DEFAULT;
        }
        // A single valid new value keeps the other from current and ignores the legacy inputs.
        // Example: DEFAULT plus experience "speed" gives speed and adaptive.
        if (!validExperience(experience)) experience = current.experience;
        if (!validScale(scale)) scale = current.scale;
        return new SourceSettings(experience, scale);
    }

    static boolean validExperience(String value) { return SPEED.equals(value) || QUALITY.equals(value); }
    static boolean validScale(String value) { return CROWD.equals(value) || ADAPTIVE.equals(value); }
    static boolean validLegacyMode(String value) {
        return CROWD.equals(value) || QUALITY.equals(value) || "auto".equals(value);
    }
    static boolean validLegacyPreference(String value) { return "clear".equals(value) || "smooth".equals(value); }

    boolean speed() { return SPEED.equals(experience); }
    boolean moreViewers() { return CROWD.equals(scale); }

    String legacyPreference() { return speed() ? "smooth" : "clear"; }
    /**
     * crowd maps to crowd whatever the experience; speed with adaptive maps to "auto", and quality
     * with adaptive maps to "quality".
     */
    String legacyMode() { return moreViewers() ? CROWD : (speed() ? "auto" : QUALITY); }

    String label() {
        // Joins the two fixed display strings with " · ", experience first.
        return (speed() ? "速度优先" : "画质优先") + " · "
                + (moreViewers() ? "支持最多人" : "环境自适应");
    }

    @Override public boolean equals(Object other) {
        if (!(other instanceof SourceSettings)) return false;
        SourceSettings value = (SourceSettings) other;
        // Both fields are never null: the constructor is private, and resolve passes only valid
        // values or ones taken from existing settings.
        return experience.equals(value.experience) && scale.equals(value.scale);
    }

    @Override public int hashCode() { return 31 * experience.hashCode() + scale.hashCode(); }
}
