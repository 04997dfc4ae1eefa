/*
 * Turns a stored ambient level string into a window brightness. Any value other than the very-dim
 * or off constants, null included, counts as dim. Off returns -1, and the other levels cap
 * brightness at 0.12 for dim or 0.03 for very dim.
 */
package app.velvotix.mobile;

final class AmbientPolicy {
    static final String DIM = "dim";
    static final String VERY_DIM = "very_dim";
    static final String OFF = "off";

    private AmbientPolicy() {}

    static String cleanLevel(String raw) {
        if (VERY_DIM.equals(raw)) return VERY_DIM;
        if (OFF.equals(raw)) return OFF;
        return DIM;
    }

    static float brightnessFor(String level, float deviceBrightness) {
        String clean = cleanLevel(level);
        if (OFF.equals(clean)) return -1f;
        float ceiling = VERY_DIM.equals(clean) ? 0.03f : 0.12f;
        if (deviceBrightness < 0f) return ceiling;
        // Clamps into [0.01, ceiling]. For example, device 0.5 at dim gives 0.12, and device 0.005
        // gives 0.01.
        return Math.max(0.01f, Math.min(ceiling, Math.max(0.01f, deviceBrightness)));
    }
}
