package com.esri.core.portal;

/**
 *
 * Portal access levels - public, organization, private or shared with members
 * of groups that the item has been shared with.
 * **/
public enum PortalAccess {
    /** Private access level. */
    PRIVATE("private"),
    /** Shared access level. */
    SHARED("shared"),
    /** Shared with organization access level. */
    ORGANIZATION("org"),
    /** Public access level. */
    PUBLIC("public");

    /**
     * The label is the wire value: toString returns it and fromString matches against it.
     */
    String label;

    PortalAccess(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

    /**
     *
     * @param access the access label
     * @param tolerateOldValue whether "ORGANIZATION" is also accepted
     * @return the matching access level, or null if none matches
     */
    static PortalAccess fromString(String access, boolean tolerateOldValue) {
        if (access == null) {
            return null;
        }
        PortalAccess[] values = PortalAccess.values();
        for (PortalAccess t : values) {
            // The match against the labels is exact and case-sensitive.
            if (t.toString().equals(access)) {
                return t;
            }
        }


        // "ORGANIZATION", in any case, is accepted only when tolerateOldValue is true; otherwise
        // it yields null.
        if(tolerateOldValue && access.equalsIgnoreCase("ORGANIZATION")) // older portals
        {
            return ORGANIZATION;
        }

        return null;
    }

}
