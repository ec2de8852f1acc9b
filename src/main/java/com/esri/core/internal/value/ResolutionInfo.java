/*
 * Holds the levels of detail a service offers for zoom snapping, in the order the service lists
 * them. MapServiceInfo builds it from the levels of a cached service's tile info.
 */
package com.esri.core.internal.value;

import java.io.Serializable;
import java.util.List;

/**
 * Resolution levels of a map service.
 */
public class ResolutionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Levels of detail; never null.
	 */
	public List<LevelOfDetail> levels;

	/**
	 * @param levels
	 *            the levels of detail, held as given
	 */
	public ResolutionInfo(List<LevelOfDetail> levels) {
		this.levels = levels;
	}
}
