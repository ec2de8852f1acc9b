package com.esri.core.portal;

import java.util.List;

/**
 * Represents the content of a {@link PortalUser}.
 */
public class PortalUserContent {
    List<PortalItem> items;
    List<PortalFolder> folders;
    
    /**
     * Constructor for a {@link PortalUserContent} object
     *
     * @param items - a list of {@link com.esri.core.portal.PortalItem}
     * @param folders - a list of {@link com.esri.core.portal.PortalFolder}
     */
    public PortalUserContent(List<PortalItem> items, List<PortalFolder> folders) {
        // Stores the lists by reference, and either may be null. equals and hashCode treat null as
        // a distinct value.
        this.items = items;
        this.folders = folders;
    }

    /**
     * Gets the items of a user in a portal.
     * @return items associated with the user.
     */
    public List<PortalItem> getItems() {
        return items;
    }

    /**
     * Gets the folders of a user in a portal.
     * @return the folders associated with the user.
     */
    public List<PortalFolder> getFolders() {
        return folders;
    }

    /**
     * Gets the hash code for this object
     * @return the hash code for this object
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((folders == null) ? 0 : folders.hashCode());
        result = prime * result + ((items == null) ? 0 : items.hashCode());
        return result;
    }

    /**
     * Determine if the object that is passed in have the same properties as this object
     * @param obj - the other object to compare
     * @return true if objects are the same, false otherwise
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Two contents are equal when both their item lists and folder lists are equal in order,
        // which relies on PortalItem and PortalFolder equals.
        if (!(obj instanceof PortalUserContent))
            return false;
        PortalUserContent other = (PortalUserContent) obj;
        if (folders == null) {
            if (other.folders != null)
                return false;
        } else if (!folders.equals(other.folders))
            return false;
        if (items == null) {
            if (other.items != null)
                return false;
        } else if (!items.equals(other.items))
            return false;
        return true;
    }

    /**
     * Gets the object as a string
     * @return the object as a string
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PortalUserContent [items=");
        builder.append(items);
        builder.append(", folders=");
        builder.append(folders);
        builder.append("]");
        return builder.toString();
    }

}
