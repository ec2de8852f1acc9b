/*
 * Each direction carries a lowercase label that toString returns, and fromString maps such a label
 * back to its constant.
 */
package com.esri.core.portal;

import java.util.EnumSet;

/**
 * Represents the relationship direction, valid relationship directions are {@link #FORWARD} and {@link #REVERSE}
 */
public enum PortalRelationshipDirection {
	
	FORWARD("forward"), REVERSE("reverse");
	
	String label;
	
	private PortalRelationshipDirection(String label){
		this.label = label;
	}
	
	@Override
	public String toString() {
		return label;
	}
	
	/**
	 * Matching is exact and case-sensitive, so "forward" yields FORWARD while "Forward", null or
	 * any unknown label yields null.
	 */
	static PortalRelationshipDirection fromString(String label){
		EnumSet<PortalRelationshipDirection> enumSet = EnumSet.allOf(PortalRelationshipDirection.class);
		for(PortalRelationshipDirection direction : enumSet){
			if(direction.toString().equals(label)){
				return direction;
			}
		}
		return null;
	}
}
