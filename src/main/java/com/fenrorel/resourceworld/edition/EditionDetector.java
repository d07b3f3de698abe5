package com.fenrorel.resourceworld.edition;

/** Detects the Premium module without making Premium required by the Free Edition. */
public final class EditionDetector {

    /**
     * Loaded by name rather than referenced, so the Free build compiles and runs without the
     * Premium module present.
     */
    private static final String PREMIUM_MARKER_CLASS =
        "com.fenrorel.resourceworld.premium.PremiumEditionMarker";

    private EditionDetector() {
    }

    /** Looks up the Premium marker class through the given class loader without initializing it. */
    public static ResourceWorldEdition detect(ClassLoader classLoader) {
        try {
            // Passing false skips static initialization, so only the class's presence is tested
            // and no Premium code runs.
            Class.forName(PREMIUM_MARKER_CLASS, false, classLoader);
            return ResourceWorldEdition.PREMIUM;
        } catch (ClassNotFoundException exception) {
            return ResourceWorldEdition.FREE;
        }
    }
}
