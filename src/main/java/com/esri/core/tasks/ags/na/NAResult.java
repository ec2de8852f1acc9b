/*
 * Base for network analysis results. It holds point, polyline and polygon barrier feature sets
 * plus server messages in protected fields that subclasses fill. The getters hand out new
 * FeatureSet wrappers and a new message list rather than the stored objects. getBarriers merges
 * all three barrier kinds into a single set.
 */
package com.esri.core.tasks.ags.na;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.List;

/**
 * equals compares getClass, so instances of two different subclasses are never equal, even when
 * their barriers and messages match.
 */
public abstract class NAResult {
	protected FeatureSet pointBarriers = null;
	protected FeatureSet polylineBarriers = null;
	protected FeatureSet polygonBarriers = null;
	/**
	 * Null until a subclass assigns it. getMessages returns a new list built from it.
	 */
	protected List<NAMessage> messages = null;

	/**
	 * Returns the combined point, polyline and polygon barriers as one FeatureSet object, with the spatial reference
	 * of the last barrier set present.<br/>
	 * Returns null if no barriers exist.
	 * 
	 * @return the combined point, polyline, and polygon barriers as one FeatureSet object.
	 */
	public FeatureSet getBarriers() {

		// Graphics are gathered point first, then polyline, then polygon, keeping each set's own
		// order. Example: 2 point barriers and 1 polygon barrier give an array of 3, with the
		// points at indexes 0 and 1.
		List<Graphic> combinedBarriers = new ArrayList<Graphic>();

		// Each non-null set overwrites this value, so the result carries the last present set's
		// spatial reference. Differing references are not reconciled.
		SpatialReference spatialReference = null;
		if (pointBarriers != null) {
			spatialReference = pointBarriers.getSpatialReference();
			Graphic[] pointBarrierGraphics = pointBarriers.getGraphics();
			for (Graphic barrier : pointBarrierGraphics)
				combinedBarriers.add(barrier);
		}

		if (polylineBarriers != null) {
			spatialReference = polylineBarriers.getSpatialReference();
			Graphic[] polylineBarrierGraphics = polylineBarriers.getGraphics();
			for (Graphic barrier : polylineBarrierGraphics)
				combinedBarriers.add(barrier);
		}

		if (polygonBarriers != null) {
			spatialReference = polygonBarriers.getSpatialReference();
			Graphic[] polygonBarrierGraphics = polygonBarriers.getGraphics();
			for (Graphic barrier : polygonBarrierGraphics)
				combinedBarriers.add(barrier);
		}

		// A set that exists but holds zero graphics adds nothing. If every set is empty, the
		// result is null rather than an empty FeatureSet.
		if (combinedBarriers.isEmpty())
			return null;
		else {
			FeatureSet featureSet = new FeatureSet();
			Graphic[] barriers = new Graphic[combinedBarriers.size()];
			combinedBarriers.toArray(barriers);
			featureSet.setGraphics(barriers);
			featureSet.setSpatialReference(spatialReference);
			return featureSet;
		}
	}

	/**
	 * Returns a copy of the point barriers as FeatureSet object, or null if there are none.
	 * 
	 * @return the point barriers as a FeatureSet object.
	 */
	public FeatureSet getPointBarriers() {
		if (pointBarriers == null)
			return null;

		// A new FeatureSet is built from the stored set's graphics and spatial reference. Setting
		// graphics or a spatial reference on the returned object leaves the stored field
		// unchanged.
		FeatureSet copy = new FeatureSet();
		copy.setGraphics(pointBarriers.getGraphics());
		copy.setSpatialReference(pointBarriers.getSpatialReference());
		return copy;
	}

	/**
	 * Returns a copy of the polyline barriers as FeatureSet object, or null if there are none.
	 * 
	 * @return the polyline barriers as FeatureSet object.
	 */
	public FeatureSet getPolylineBarriers() {
		if (polylineBarriers == null)
			return null;

		FeatureSet copy = new FeatureSet();
		copy.setGraphics(polylineBarriers.getGraphics());
		copy.setSpatialReference(polylineBarriers.getSpatialReference());
		return copy;
	}

	/**
	 * Returns a copy of the polygon barriers as FeatureSet object, or null if there are none.
	 * 
	 * @return the polygon barriers as FeatureSet object
	 */
	public FeatureSet getPolygonBarriers() {
		if (polygonBarriers == null)
			return null;

		FeatureSet copy = new FeatureSet();
		copy.setGraphics(polygonBarriers.getGraphics());
		copy.setSpatialReference(polygonBarriers.getSpatialReference());
		return copy;
	}

	/**
	 * Returns messages returned from the server for the analysis.
	 * 
	 * @return messages returned from the server for the analysis.
	 */
	public List<NAMessage> getMessages() {
		// The caller gets a new list, so adding to it or removing from it does not change this
		// result. The NAMessage elements themselves are shared.
		if (messages == null)
			return null;
		return new ArrayList<NAMessage>(messages);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the same four fields that equals compares, keeping the two consistent.
		result = prime * result + ((messages == null) ? 0 : messages.hashCode());
		result = prime * result + ((pointBarriers == null) ? 0 : pointBarriers.hashCode());
		result = prime * result + ((polygonBarriers == null) ? 0 : polygonBarriers.hashCode());
		result = prime * result + ((polylineBarriers == null) ? 0 : polylineBarriers.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NAResult other = (NAResult) obj;
		if (messages == null) {
			if (other.messages != null)
				return false;
		} else if (!messages.equals(other.messages))
			return false;
		if (pointBarriers == null) {
			if (other.pointBarriers != null)
				return false;
		} else if (!pointBarriers.equals(other.pointBarriers))
			return false;
		if (polygonBarriers == null) {
			if (other.polygonBarriers != null)
				return false;
		} else if (!polygonBarriers.equals(other.polygonBarriers))
			return false;
		if (polylineBarriers == null) {
			if (other.polylineBarriers != null)
				return false;
		} else if (!polylineBarriers.equals(other.polylineBarriers))
			return false;
		return true;
	}
}
