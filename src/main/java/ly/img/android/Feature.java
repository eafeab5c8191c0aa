package ly.img.android;

/**
 * The tools that a license's "features" array names.
 */
public enum Feature {
    ADJUSTMENT,
    BRUSH,
    FILTER,
    FOCUS,
    FRAME,
    OVERLAY,
    STICKER,
    TEXT,
    TRANSFORM;

    /**
     * @param name A feature name as the license writes it, in any case
     * @return The matching feature, or null for a name this version doesn't know
     */
    public static Feature parse(String name) {
        for (Feature feature : values()) {
            // Case is ignored, so "filter" gives FILTER, and a null name matches nothing and gives
            // null.
            if (feature.name().equalsIgnoreCase(name)) {
                return feature;
            }
        }
        return null;
    }
}
