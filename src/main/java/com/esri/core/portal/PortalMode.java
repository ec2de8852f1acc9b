/*
 * Maps portal mode labels to constants; fromString returns the constant whose label matches
 * exactly, or null for an unmatched or null label.
 */
package com.esri.core.portal;

import java.util.EnumSet;
import java.util.Set;

public enum PortalMode {
	SINGLE_TENANT("singletenant"),
	MULTI_TENANT("multitenant")
	;
	 

	String label;

	PortalMode(String label) {
		this.label = label;
	}
	
	public String toString() {
		return label;
	}
	
	static PortalMode fromString(String label) {
		Set<PortalMode> set = EnumSet.allOf(PortalMode.class);
		for (PortalMode pm : set) {
			if (pm.toString().equals(label)) {
				return pm;
			}
		}
		return null;		
	}
}
