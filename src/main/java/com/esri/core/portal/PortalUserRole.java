package com.esri.core.portal;

/**
 * <p>Represents a role for a particular portal user. Valid values include
 * <code>
 * <p>{@link #ORG_ADMIN}</p>
 * <p>{@link #ORG_PUBLISHER}</p>
 * <p>{@link #ORG_USER}</p>
 * </code>
 */
public enum PortalUserRole {
    /**
     * The portal administrator 
     */
	ORG_ADMIN, 
	/**
	 * A portal publisher
	 */
	ORG_PUBLISHER, 
	/**
	 * A default portal user
	 */
	ORG_USER; 
}
