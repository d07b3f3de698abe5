package com.fenrorel.resourceworld.edition;

/** Identifies whether the Premium module is present at runtime. */
public enum ResourceWorldEdition {
    FREE("Free"),
    PREMIUM("Premium");

    /**
     * Label for display, such as "Premium", separate from the constant name.
     */
    private final String displayName;

    ResourceWorldEdition(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
