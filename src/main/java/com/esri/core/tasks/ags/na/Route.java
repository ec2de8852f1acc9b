/*
 * Holds one solved route: its graphic, id, name, length and time totals, envelope, and ordered
 * list of directions. The fields are package-private and there are no setters, so only code in
 * this package can assign them, while outside callers can only read. equals and hashCode cover
 * every field.
 */
package com.esri.core.tasks.ags.na;

import com.esri.core.geometry.Envelope;
import com.esri.core.map.Graphic;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a route in a route result.
 */
public class Route {
	/**
	 * Null until assigned within the package, and getRoute then returns null.
	 */
	Graphic				route;
	int					routeID;
	String				routeName;
	double				totalLength;
	double				totalTime;
	double				totalDriveTime;
	Envelope			envelope;
	/**
	 * Starts as an empty list rather than null, so a route with no directions yields an empty copy
	 * from getRoutingDirections.
	 */
	List<RoutingDirection>	routingDirections	= new ArrayList<RoutingDirection>();

	public Graphic getRoute() {
		return route;
	}

	/**
	 * Returns the route Id.
	 * 
	 * @return the route Id.
	 */
	public int getRouteID() {
		return routeID;
	}

	/**
	 * Returns the Name associated with this route.
	 * 
	 * @return the name associated with this route.
	 */
	public String getRouteName() {
		return routeName;
	}

	/**
	 * Returns the length associated with this route.
	 * 
	 * @return the length associated with this route.
	 */
	public double getTotalLength() {
		return totalLength;
	}

	public double getTotalTime() {
		return totalTime;
	}

	public double getTotalDriveTime() {
		return totalDriveTime;
	}

	public Envelope getEnvelope() {
		return envelope;
	}

	/**
	 * Each call returns a new list, so adding to it or removing from it leaves the route
	 * unchanged. The RoutingDirection elements are shared, not copied.
	 */
	public List<RoutingDirection> getRoutingDirections() {
		return new ArrayList<RoutingDirection>(routingDirections);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((envelope == null) ? 0 : envelope.hashCode());
		result = prime * result + ((route == null) ? 0 : route.hashCode());
		result = prime * result + routeID;
		result = prime * result + ((routeName == null) ? 0 : routeName.hashCode());
		result = prime * result + ((routingDirections == null) ? 0 : routingDirections.hashCode());
		long temp;
		// Doubles are hashed by folding their bit pattern, which matches equals' doubleToLongBits
		// comparison. Under that rule NaN equals NaN, and 0.0 differs from -0.0.
		temp = Double.doubleToLongBits(totalDriveTime);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(totalLength);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(totalTime);
		result = prime * result + (int) (temp ^ (temp >>> 32));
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
		Route other = (Route) obj;
		if (envelope == null) {
			if (other.envelope != null)
				return false;
		} else if (!envelope.equals(other.envelope))
			return false;
		if (route == null) {
			if (other.route != null)
				return false;
		} else if (!route.equals(other.route))
			return false;
		if (routeID != other.routeID)
			return false;
		if (routeName == null) {
			if (other.routeName != null)
				return false;
		} else if (!routeName.equals(other.routeName))
			return false;
		if (routingDirections == null) {
			if (other.routingDirections != null)
				return false;
		} else if (!routingDirections.equals(other.routingDirections))
			return false;
		if (Double.doubleToLongBits(totalDriveTime) != Double.doubleToLongBits(other.totalDriveTime))
			return false;
		if (Double.doubleToLongBits(totalLength) != Double.doubleToLongBits(other.totalLength))
			return false;
		if (Double.doubleToLongBits(totalTime) != Double.doubleToLongBits(other.totalTime))
			return false;
		return true;
	}
}
